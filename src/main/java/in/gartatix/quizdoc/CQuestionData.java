package in.gartatix.quizdoc;

/**
 * One quiz question as the quiz XML holds it, with the options the user chose.
 */
public class CQuestionData {
    public String QID;
    public String QText;
    /** Base64 PNG. */
    public String QImage;
    /** The right options, such as "ac". */
    public String Answer;
    /** Base64 PNG. */
    public String QSolImage;
    public String QSolText;
    /** The options the user chose, such as "ab". */
    public String Response = "";
}
