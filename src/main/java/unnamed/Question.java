package unnamed;

import java.util.ArrayList;

/**
 * Plain holder for one question bank. questions is a raw list, and every field starts null.
 */
public final class Question {
    public String name;
    public ArrayList questions;
    public String title;
}
