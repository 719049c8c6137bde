/*
 * A SAX handler that builds a Quizz, FindDiff or QuestionPhoto from a game XML document. The start
 * tag of one of these roots creates that object and a fresh question list, and each closing
 * question tag turns the text gathered so far into a Question added to that list. Text elements
 * work through a flag raised by their start tag, a value that characters() appends to, and a flag
 * lowered by their end tag. The closing root tag hands the list to its object, which the matching
 * getter then returns.
 */
package net.rendavia.orpheodroid.model.site;

import java.util.ArrayList;
import java.util.List;

import net.rendavia.orpheodroid.model.FindDiff;
import net.rendavia.orpheodroid.model.Question;
import net.rendavia.orpheodroid.model.QuestionPhoto;
import net.rendavia.orpheodroid.model.Quizz;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class GameXMLHandler extends DefaultHandler {
	
	private Quizz quizz;
	private FindDiff findDiff;
	private QuestionPhoto questionPhoto;
	/**
	 * Shared by every question of the current root element; each root start tag replaces it with a
	 * new list.
	 */
	private List<Question> questions;
	private List<String> suggestions;
	private List<String> explanations;
	// temporary variables
	private String answer;
	private String subject;
	private String explanation;
	private String suggestion;
	private String image;
	private String imageSolution;
	private String id;
		
	/**
	 * At most one flag is raised at a time in well-nested input, because each text element's end
	 * tag lowers it.
	 */
	private boolean isSubject = false; 
	private boolean isSuggestion = false;
	private boolean isAnswer = false;
	private boolean isExplanation = false;
	private boolean isImage = false;
	private boolean isImageSolution = false;
	private boolean isId = false;
	
	@Override
	public void startDocument() {
	}

	@Override
	public void endDocument() {
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		if(localName.equalsIgnoreCase("quizz")){
			quizz = new Quizz();
			questions = new ArrayList<Question>();
		} else if(localName.equalsIgnoreCase("findDiff")){
			questions = new ArrayList<Question>();
			findDiff = new FindDiff();
		} else if(localName.equalsIgnoreCase("questionPhoto")){
			questionPhoto = new QuestionPhoto();
			questions = new ArrayList<Question>();
		} else if(localName.equalsIgnoreCase("questions")){
			
		} else if(localName.equalsIgnoreCase("question")){
			// each question starts with lists of its own, empty until its elements fill them
			suggestions = new ArrayList<String>();
			explanations = new ArrayList<String>();
		} else if(localName.equalsIgnoreCase("suggestions")){
			// A suggestions wrapper inside a question replaces the list made at the question
			// start, so only suggestions after it are kept.
			suggestions = new ArrayList<String>();
		} else if(localName.equalsIgnoreCase("explanations")){
			explanations = new ArrayList<String>();
		} else if(localName.equalsIgnoreCase("id")){
			isId=true;
			id="";
		} else if(localName.equalsIgnoreCase("subject")){
			isSubject=true;
			subject="";
		} else if(localName.equalsIgnoreCase("suggestion")){
			isSuggestion=true;
			suggestion="";
		} else if(localName.equalsIgnoreCase("explanation")){
			isExplanation=true;
			explanation="";
		} else if(localName.equalsIgnoreCase("answer")){
			isAnswer=true;
			answer="";
		} else if(localName.equalsIgnoreCase("image")){
			isImage=true;
			image="";
		} else if(localName.equalsIgnoreCase("imageSolution")){
			isImageSolution=true;
			imageSolution="";
		}
		
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		if(localName.equalsIgnoreCase("quizz")){
			// The root gets the same list object that the question end tags filled, not a copy.
			quizz.questions = questions;
		} else if(localName.equalsIgnoreCase("findDiff")){
			findDiff.questions = questions;
		} else if(localName.equalsIgnoreCase("questionPhoto")){
			// Prints each collected subject to standard output before the list is handed over.
			for(int i=0;i<questions.size();i++)
				System.out.println("add for questionPhoto"+questions.get(i).subject);
			questionPhoto.questions=questions;
		} else if(localName.equalsIgnoreCase("questions")){
			
		} else if(localName.equalsIgnoreCase("question")){
			// Integer.parseInt does not trim, so answer text such as " 2 " throws
			// NumberFormatException, while "2" yields 2; if no answer or id was seen yet, the
			// value is null and parsing throws as well.
			Question ques = new Question();
			ques.answer=Integer.parseInt(answer);
			ques.id=Integer.parseInt(id);
			ques.subject=subject;
			ques.suggestions=suggestions;
			ques.explanations=explanations;
			ques.image=image;
			ques.imageSolution=imageSolution;
			// Needs an enclosing quizz, findDiff or questionPhoto start tag, which is the only
			// place the questions list is created.
			questions.add(ques);
			
		} else if(localName.equalsIgnoreCase("id")){
			isId=false;
		} else if(localName.equalsIgnoreCase("suggestions")){
			
		} else if(localName.equalsIgnoreCase("explanations")){
			
		} else if(localName.equalsIgnoreCase("subject")){
			isSubject=false;
		} else if(localName.equalsIgnoreCase("suggestion")){
			isSuggestion=false;
			// The end tag adds the complete text, so a suggestion delivered in two chunks such as
			// "Ro" and "me" is added once as "Rome".
			suggestions.add(suggestion);
		} else if(localName.equalsIgnoreCase("explanation")){
			isExplanation=false;
			explanations.add(explanation);
		} else if(localName.equalsIgnoreCase("answer")){
			isAnswer=false;
		} else if(localName.equalsIgnoreCase("image")){
			isImage=false;
		} else if(localName.equalsIgnoreCase("imageSolution")){
			isImageSolution=false;
		}
		
	}

	/**
	 * The flags are tested in a fixed order, so if two were ever raised together, subject would
	 * win over id, and id over suggestion.
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Only the first raised flag takes the text. The parser may hand an element's text over in
		// several chunks, so each chunk is appended to the value its start tag emptied.
		if(isSubject){
			String temp="";
			// Copies exactly length characters, starting at start, from the parser's shared
			// buffer; the buffer beyond that range is not part of this text.
			for(int i=start ; i<start+length ; i++){
				temp+=ch[i];
			}
			subject+=temp;
		} else if(isId){
			String temp="";
			for(int i=start ; i<start+length ; i++){
				temp+=ch[i];
			}
			id+=temp;
		} else if(isSuggestion){
			String temp="";
			for(int i=start ; i<start+length ; i++){
				temp+=ch[i];
			}
			suggestion+=temp;
		} else if(isExplanation){
			String temp="";
			for(int i=start ; i<start+length ; i++){
				temp+=ch[i];
			}
			explanation+=temp;
		} else if(isAnswer){
			String temp="";
			for(int i=start ; i<start+length ; i++){
				temp+=ch[i];
			}
			answer+=temp;
		} else if(isImage){
			String temp="";
			for(int i=start ; i<start+length ; i++){
				temp+=ch[i];
			}
			image+=temp;
		} else if(isImageSolution){
			String temp="";
			for(int i=start ; i<start+length ; i++){
				temp+=ch[i];
			}
			imageSolution+=temp;
		}
		
		
	}

	/**
	 * Each getter returns null until the matching root element has been parsed, and only the end
	 * tag attaches its questions.
	 */
	public Quizz getQuizz() {
		return quizz;
	}
	
	public FindDiff getFindDiff() {
		return findDiff;
	}
	
	public QuestionPhoto getQuestionphoto() {
		return questionPhoto;
	}

}
