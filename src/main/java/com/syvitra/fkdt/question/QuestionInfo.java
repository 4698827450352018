/*
 * Plain record of one quiz question, its four answer options and the right answer.
 */
package com.syvitra.fkdt.question;

public class QuestionInfo {
	public String question;
	
	public String answerA;
	public String answerB;
	public String answerC;
	public String answerD;
	
	public String right;
}
