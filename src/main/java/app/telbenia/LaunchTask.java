package app.telbenia;

public final class LaunchTask implements Runnable {
  private final SpeechEngine session;
  private final long startTime;
  private final SpeechEngine.AudioRecorderThread connector;
  private final boolean secure;
  private final String host;
  private final String token;
  private final SpeechEngine.TextSender onSuccess;
  private final SpeechEngine.ResultReader errorHandler;
  private final SpeechEngine.TextSenderThread resultSink;
  private final SpeechEngine.ResultReaderThread retrier;

  public LaunchTask(SpeechEngine session, long startTime, SpeechEngine.AudioRecorderThread connector,
                    boolean secure, String host, String token, SpeechEngine.TextSender onSuccess,
                    SpeechEngine.ResultReader errorHandler, SpeechEngine.TextSenderThread resultSink,
                    SpeechEngine.ResultReaderThread retrier) {
    this.session = session;
    this.startTime = startTime;
    this.connector = connector;
    this.secure = secure;
    this.host = host;
    this.token = token;
    this.onSuccess = onSuccess;
    this.errorHandler = errorHandler;
    this.resultSink = resultSink;
    this.retrier = retrier;
  }

  @Override
  public final void run() {
    SpeechEngine.startRecogFor(session, startTime, connector, secure, host, token, onSuccess, errorHandler, resultSink, retrier);
  }
}
