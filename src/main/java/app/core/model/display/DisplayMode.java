package app.core.model.display;

/** Which topics a forum topic list shows. */
public enum DisplayMode {
    Latest
}
