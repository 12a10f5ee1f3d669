package app.telbenia;

public final class ConnectTask implements Runnable {
  private final SpeechEngine owner;
  private final long startTime;
  private final SpeechEngine.AudioRecorderThread connector;
  private final String key;
  private final SpeechEngine.AudioSender reader;
  private final SpeechEngine.RecogReader writer;
  private final SpeechEngine.AudioSenderThread closer;
  private final SpeechEngine.RecogReaderThread sender;

  public ConnectTask(SpeechEngine owner, long startTime, SpeechEngine.AudioRecorderThread connector, String key,
                     SpeechEngine.AudioSender reader,
                     SpeechEngine.RecogReader writer, SpeechEngine.AudioSenderThread closer,
                     SpeechEngine.RecogReaderThread sender) {
    this.owner = owner;
    this.startTime = startTime;
    this.connector = connector;
    this.key = key;
    this.reader = reader;
    this.writer = writer;
    this.closer = closer;
    this.sender = sender;
  }

  @Override
  public final void run() {
    SpeechEngine.startSttFor(owner, startTime, connector, key, reader, writer, closer, sender);
  }
}
