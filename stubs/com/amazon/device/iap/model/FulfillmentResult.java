// Stand-in for Amazon's in-app purchasing SDK (com.amazon.device.iap; no reachable registry serves it as a jar):
// what the app reports for a receipt.
package com.amazon.device.iap.model;

public enum FulfillmentResult { FULFILLED }
