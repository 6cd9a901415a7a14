package unnamed;

import java.util.ArrayList;

/**
 * Plain holder for one question. options is a raw list, and every field starts null.
 */
public final class Question {
    public String answer;
    public ArrayList options;
    public String title;
}
