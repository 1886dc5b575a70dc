/*
 * Turns a Throwable into a code and message from Messages. HTTP 401, HTTP 400 and CameraException
 * get their own codes, and anything else, including other HTTP statuses, falls back to the
 * service-not-available code; only the camera case fills detail.
 */
package eu.wellevex.sdk.video.error;

import eu.wellevex.sdk.video.contract.control.Messages;

import retrofit2.HttpException;

public class ServiceError {

    private String code;

    private String message;

    private String detail;

    public ServiceError(Throwable throwable) {

        if (throwable instanceof HttpException) {
            HttpException httpException = (HttpException) throwable;
            if (httpException.code() == 401) {
                this.code = Messages.ERROR_INVALID_TOKEN;
                this.message = Messages.getErrorMessage(this.code);
            }
            else if (httpException.code() == 400){
                this.code = Messages.ERROR_BAD_REQUEST;
                this.message = Messages.getErrorMessage(this.code);
            }
        }

        else if (throwable instanceof CameraException) {
            this.code = Messages.ERROR_CAMERAS;
            this.message = Messages.getErrorMessage(this.code);
            this.detail = throwable.getMessage();
        }

        // Catches both unknown throwables and HTTP statuses other than 401 and 400; for example a
        // 500 leaves code null and lands here.
        if (this.code == null) {
            this.code = Messages.ERROR_SERVICE_NOT_AVAILABLE;
            this.message = Messages.getErrorMessage(this.code);
        }
    }

    public String getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.message;
    }

    public String getDetail() {
        return this.detail;
    }

}
