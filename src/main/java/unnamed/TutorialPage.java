/*
 * Holds one lesson's title and the body text of its page.
 */
package unnamed;

public final class TutorialPage {
    public String title;
    public String body;
}
