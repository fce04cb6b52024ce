package tstoreutil.pdu;

import java.util.ArrayList;
import java.util.List;

/**
 * A ONE store v4 plug-in answer:
 * {"identifier": ..., "result": {"code", "message", "txid", "receipt",
 * "product": [{"kind", "id", "name", "type", "price", "validity"}]}}.
 */
public class Response {
    public String identifier;
    public Result result = new Result();

    public static class Result {
        public String code;
        public String message;
        public String txid;
        public String receipt;
        public List<Product> product = new ArrayList<Product>();
    }

    public static class Product {
        public String kind;
        public String id;
        public String name;
        public String type;
        public int price;
        public int validity;
    }
}
