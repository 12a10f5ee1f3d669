package app.telbenia;

public interface ErrorListener {
  void onError(int code, String msg);
}
