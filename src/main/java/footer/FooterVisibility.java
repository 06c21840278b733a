/*
 * Lets the activity pass a visibility value that a page applies to its footer.
 */
package footer;

/**
 * A page with a footer that the activity can show or hide.
 */
public interface FooterVisibility {
    void setFooterVisibility(int visibility);
}
