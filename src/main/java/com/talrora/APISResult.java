package com.talrora;

import java.util.Map;

/**
 * This class contains the processing results of the send request and response of Talrora Client.
 * このクラスは、Talrora Clientのリクエスト送信およびレスポンスの処理結果を含みます。
 */
public final class APISResult {

    /**
     * Key for the URL to open.
     */
    public static final String OPEN_URL = "_openUrl";

    /**
     * Defaults are an empty message and location, code 0, and no data or content. A result built
     * without a request, such as a skipped registration, keeps all of them except the code.
     */
    private String mResponseMessage = "";

    private int mResponseCode = 0;

    private String mLocation = "";

    private Map<?, ?> mResponseData = null;

    private byte[] mResponseContent = null;

    /**
     * Gets the text data returned by the Talrora Server.
     * @return Response message
     */
    public String getResponseMessage() {
        return mResponseMessage;
    }

    /**
     * Sets the text data returned by the Talrora Server.
     * @param responseMessage Response message
     */
    void setResponseMessage(String responseMessage) {
        // Setters are package-private, so only code in com.talrora fills a result.
        this.mResponseMessage = responseMessage;
    }

    /**
     * Gets the HTTP status code returned by the Talrora Server.
     * @return Response code
     */
    public int getResponseCode() {
        return mResponseCode;
    }

    /**
     * Sets the HTTP status code returned by the Talrora Server.
     * @param iCode Response code
     */
    void setResponseCode(int iCode) {
        this.mResponseCode = iCode;
    }

    /**
     * Gets the URI used to access the content / feed / property.
     * @return Location
     */
    public String getLocation() {
        return mLocation;
    }

    /**
     * Sets the URI used to access the content / feed / property.
     * @param location Location
     */
    void setLocation(String location) {
        this.mLocation = location;
    }

    /**
     * Gets the response data used to convert the text data response to the Java Map object data.
     * （管理データをJavaのMapオブジェクトに変換する際に使用する）
     * @return Response data
     */
    public Map<?, ?> getResponseData() {
        return mResponseData;
    }

    /**
     * Sets the response data used to convert the text data response to the Java Map object data.
     * （管理データをJavaのMapオブジェクトに変換する際に使用する）
     * @param responseData Response data
     */
    void setResponseData(Map<?, ?> responseData) {
        this.mResponseData = responseData;
    }


    /**
     *  Gets the binary data returned by the Talrora Server.
     *  @return Response content
     */
    public byte[] getResponseContent() {
        // Returns the stored array itself, so changes made by the caller show in this result.
        return mResponseContent;
    }

    /**
     *  Sets the binary data returned by the Talrora Server.
     *  @param responseContent Response content
     */
    void setResponseContent(byte[] responseContent) {
        this.mResponseContent = responseContent;
    }

}
