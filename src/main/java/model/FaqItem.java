/*
 * Plain pair of question and answer strings, both set by the constructor and left public for the
 * adapter.
 */
package model;

/**
 * One question of a FAQ screen together with its answer. FaqAdapter shows the question as a group
 * and the answer as its single child.
 */
public class FaqItem {

    public String question, answer;

    public FaqItem(String question, String answer) {
        this.question = question;
        this.answer = answer;
    }
}
