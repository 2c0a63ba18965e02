package com.talrora;

/**
 * Contains API response results and exceptions.
 * このクラスは、APIレスポンスの処理結果と例外を含みます。
 */
class APISResponseResult {

    private APISResult mResult;
    private APISException mException;

    /**
     * Sets API result object.
     * @param result API result
     */
    public void setAPISResult(APISResult result) {
        mResult = result;
    }

    /**
     * Gets API result object.
     * @return API result
     */
    public APISResult getAPISResult() {
        return mResult;
    }

    /**
     * Sets API exception.
     * @param e Exception
     */
    public void setAPISException(APISException e) {
        mException = e;
    }

    /**
     * Sets exception.
     * @param e Exception
     */
    public void setException(Exception e) {
        // Any exception is wrapped in a new APISException, while the overload below stores an
        // APISException as is. Java picks the overload by declared type, so an APISException held
        // in an Exception variable is still wrapped.
        mException = new APISException(e);
    }

    /**
     * Sets API exception.
     * @param e API Exception
     */
    public void setException(APISException e) {
        mException = e;
    }

    /**
     * Gets API exception
     */
    public APISException getException() {
        return mException;
    }

}
