package model;

/**
 * One question of a FAQ screen together with its answer. FaqAdapter shows the question as a group
 * and the answer as its single child.
 */
public class FaqItem {

    private final String question;
    private final String answer;

    public FaqItem(String question, String answer) {
        this.question = question;
        this.answer = answer;
    }

    public String getQuestion() {
        return question;
    }

    public String getAnswer() {
        return answer;
    }
}
