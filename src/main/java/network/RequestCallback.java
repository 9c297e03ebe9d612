package network;

/** Answers of one HTTP request: onStart before it is sent, then onSuccess or onFailure. */
public interface RequestCallback {
    void onStart(int statusCode);

    void onSuccess(int statusCode, String response);

    void onFailure(int statusCode, String response);
}
