// Stand-in for Amazon's in-app purchasing SDK (com.amazon.device.iap; no reachable registry serves it as a jar):
// the answer to getUserData.
package com.amazon.device.iap.model;

public final class UserDataResponse {

    public enum RequestStatus { SUCCESSFUL, FAILED }

    private final RequestStatus status;
    private final String userId;

    public UserDataResponse(RequestStatus status, String userId) {
        this.status = status;
        this.userId = userId;
    }

    public RequestStatus getRequestStatus() {
        return status;
    }

    public String getUserId() {
        return userId;
    }
}
