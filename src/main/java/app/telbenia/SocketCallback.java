package app.telbenia;

import java.net.Socket;

public interface SocketCallback {

    void onConnected();

    void onSocket(Socket socket);

    void onFailed(int errCode, String errMsg);
}
