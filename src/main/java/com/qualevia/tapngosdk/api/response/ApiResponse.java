/*
 * Holds the fields shared by API replies: a result code, English, Chinese and internal messages,
 * and a responseSuccess flag. toString prints all of them for logging.
 */
package com.qualevia.tapngosdk.api.response;

public class ApiResponse {

    public String resultCode;
    public String messageEn;
    public String messageZh;
    public String messageInteral;
    public boolean responseSuccess;

    @Override
    public String toString() {
        return "ApiResponse{" +
                "resultCode='" + resultCode + '\'' +
                ", messageEn='" + messageEn + '\'' +
                ", messageZh='" + messageZh + '\'' +
                ", messageInteral='" + messageInteral + '\'' +
                ", responseSuccess=" + responseSuccess +
                '}';
    }
}
