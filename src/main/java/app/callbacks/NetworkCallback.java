package app.callbacks;

public interface NetworkCallback {

     void onError(String result);

     void onStart2();

     void onResult(String apiName, String result);

     void onComplete();
}
