/*
 * Holds the body of every API request: Gson, writing only @Expose fields, emits request_info with
 * fixed platform, device and language values, plus updated_at, the sync timestamp given to the
 * constructor.
 */
package com.zennerex.BonAppetit.api;

import com.google.gson.annotations.Expose;

public class RequestJsonBuilder {

    @Expose
    private BaseInfo request_info = new BaseInfo();

    @Expose
    private long updated_at = 0;

    public RequestJsonBuilder(long updatedAt) {
        this.updated_at = updatedAt;
    }

    public BaseInfo getRequest_info() {
        return request_info;
    }

    public void setRequest_info(BaseInfo request_info) {
        this.request_info = request_info;
    }

    private class BaseInfo {
        @Expose
        int platform = 1;

        @Expose
        String device = "IPHONE_RETINA";

        @Expose
        String language = "ru";

    }

}
