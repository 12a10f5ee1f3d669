package app.telbenia;

public final class LaunchTask implements Runnable {
  private final SpeechEngine session;
  private final long sessionId;
  private final SpeechEngine.AudioRecorderThread recorder;
  private final boolean needTts;
  private final String from;
  private final String to;
  private final SpeechEngine.TextSender sender;
  private final SpeechEngine.ResultReader reader;
  private final SpeechEngine.TextSenderThread senderThread;
  private final SpeechEngine.ResultReaderThread readerThread;

  public LaunchTask(SpeechEngine session, long sessionId, SpeechEngine.AudioRecorderThread recorder,
                    boolean needTts, String from, String to, SpeechEngine.TextSender sender,
                    SpeechEngine.ResultReader reader, SpeechEngine.TextSenderThread senderThread,
                    SpeechEngine.ResultReaderThread readerThread) {
    this.session = session;
    this.sessionId = sessionId;
    this.recorder = recorder;
    this.needTts = needTts;
    this.from = from;
    this.to = to;
    this.sender = sender;
    this.reader = reader;
    this.senderThread = senderThread;
    this.readerThread = readerThread;
  }

  @Override
  public final void run() {
    SpeechEngine.startRecogFor(session, sessionId, recorder, needTts, from, to, sender, reader, senderThread, readerThread);
  }
}
