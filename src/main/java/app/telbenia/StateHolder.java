package app.telbenia;

public class StateHolder {
    public boolean cancelled = false;
}
