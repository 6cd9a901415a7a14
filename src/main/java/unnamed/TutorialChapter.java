/*
 * Holds a tutorial chapter's title and its untyped list of pages.
 */
package unnamed;

import java.util.ArrayList;

public final class TutorialChapter {
    public String title;
    public ArrayList pages;
}
