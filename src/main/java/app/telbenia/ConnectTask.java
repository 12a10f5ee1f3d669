package app.telbenia;

public final class ConnectTask implements Runnable {
  private final SpeechEngine owner;
  private final long sessionId;
  private final SpeechEngine.AudioRecorderThread recorder;
  private final String language;
  private final SpeechEngine.AudioSender sender;
  private final SpeechEngine.RecogReader reader;
  private final SpeechEngine.AudioSenderThread senderThread;
  private final SpeechEngine.RecogReaderThread readerThread;

  public ConnectTask(SpeechEngine owner, long sessionId, SpeechEngine.AudioRecorderThread recorder, String language,
                     SpeechEngine.AudioSender sender,
                     SpeechEngine.RecogReader reader, SpeechEngine.AudioSenderThread senderThread,
                     SpeechEngine.RecogReaderThread readerThread) {
    this.owner = owner;
    this.sessionId = sessionId;
    this.recorder = recorder;
    this.language = language;
    this.sender = sender;
    this.reader = reader;
    this.senderThread = senderThread;
    this.readerThread = readerThread;
  }

  @Override
  public final void run() {
    SpeechEngine.startSttFor(owner, sessionId, recorder, language, sender, reader, senderThread, readerThread);
  }
}
