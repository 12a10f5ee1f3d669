package app.telbenia;

public class StateHolder {
    public boolean enabled = false;
}
