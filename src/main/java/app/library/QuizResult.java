/*
 * Quiz result built from an app.deck.Deck at the end of a quiz, ready to send as a HashMap.
 * `create` fills the counts and ids, takes the device id from App, and stores a JSON detail string
 * from `buildQuestionsJson`. That method walks the deck's study answers in step with its active
 * cards, nested decks and submitted answers. `toMap` writes `id` always and other fields only when
 * they are non-null or non-zero.
 */
package app.library;

import app.deck.Card;
import app.deck.Deck;
import app.util.App;

import java.util.ArrayList;
import java.util.HashMap;

public class QuizResult {
    private static final App app = App.getInstance();
    
    public int id;
    public int groupId;
    public int deckId;
    public String deviceId;
    public String userName;
    public int quizType;
    public int questionCount;
    public int answeredCount;
    public int correctCount;
    public int durationSec;
    public String quizDetailJson;
    /**
     * `create` never sets this, so it stays 0 and `toMap` leaves it out unless a caller sets it.
     */
    public int deckVersion;
    
    public static QuizResult create(Deck deck, String userName, int quizType, int questionCount,
    		int correctCount, int unansweredCount, int durationSec) {
        QuizResult quizResult = new QuizResult();
        quizResult.id = 0;
        // The group and deck ids come from the deck's `getLimit2` and `getRank`.
        quizResult.groupId = deck.getLimit2();
        quizResult.deckId = deck.getRank();
        quizResult.deviceId = app.deviceId();
        quizResult.userName = userName;
        quizResult.quizType = quizType;
        quizResult.questionCount = questionCount;
        // For example, 10 questions with 3 unanswered give an answeredCount of 7.
        quizResult.answeredCount = questionCount - unansweredCount;
        quizResult.correctCount = correctCount;
        quizResult.durationSec = durationSec;
        quizResult.quizDetailJson = buildQuestionsJson(deck);
        return quizResult;
    }
    
    /**
     * Serializes each quiz question with its correct and submitted answers to JSON.
     */
    public static String buildQuestionsJson(Deck deck) {
        HashMap root = new HashMap();
        ArrayList questions = new ArrayList();
        root.put("questions", questions);
        
        // The loop runs over getStudyAnswers, whose entries are Integer ordinals. getActiveCards must
        // have at least as many entries, because it is indexed with the same i.
        for (int i = 0; i < deck.getStudyAnswers().size(); i++) {
            Card card = (Card) deck.getActiveCards().get(i);
            int dueOrdinal = (Integer) deck.getStudyAnswers().get(i);
            // Entry i of the nested list, when present, is the deck the card came from; otherwise
            // the quiz deck's own options are used.
            Deck parentDeck = i < deck.getNestedCards().size() ? (Deck) deck.getNestedCards().get(i) : deck;
            // Quiz direction 1 maps to 2, and any other value maps to 1. The result is passed to
            // `getDueDescription` for both the question (1) and the answer (2).
            int direction = parentDeck.getOptions().getQuizDirection() == 1 ? 2 : 1;
            
            // Ordinals 1 and 2 count as answered, and those questions get an empty
            // `incorrectAnswer`.
            boolean answered = dueOrdinal == 1 || dueOrdinal == 2;
            
            String questionStr = card.getDueDescription(1, direction, deck, true);
            String answerStr = card.getDueDescription(2, direction, deck, true);
            
            // Entry i of this list is the submitted text, and a missing entry becomes
            // "<unanswered>". An unanswered question with an empty submission is also reported as
            // "<unanswered>", while one with "cat" is reported as "cat".
            String submittedAnswer = deck.getOrCreateCardList().size() <= i ? "<unanswered>" : (String) deck.getOrCreateCardList().get(i);
            String incorrectAnswer = answered ? "" : (submittedAnswer.length() == 0 ? "<unanswered>" : submittedAnswer);
            
            HashMap questionMap = new HashMap();
            questions.add(questionMap);
            questionMap.put("cardID", card.getCardOrdinal());
            // Null descriptions become "", so each question entry carries string values.
            questionMap.put("question", questionStr == null ? "" : questionStr);
            questionMap.put("correctAnswer", answerStr == null ? "" : answerStr);
            questionMap.put("incorrectAnswer", incorrectAnswer);
        }
        
        // The root serializes as an object whose `questions` array holds one entry per study
        // answer, in order.
        return app.mapper.toJsonString(root);
    }
    
    public HashMap toMap() {
        HashMap map = new HashMap();
        
        map.put("id", id);
        if (groupId != 0)
            map.put("groupId", groupId);
        if (deckId != 0)
            map.put("deckId", deckId);
        if (deviceId != null)
            map.put("deviceId", deviceId);
        if (userName != null)
            map.put("userName", userName);
        if (quizType != 0)
            map.put("quizType", quizType);
        if (questionCount != 0)
            map.put("questionCount", questionCount);
        if (answeredCount != 0)
            map.put("answeredCount", answeredCount);
        if (correctCount != 0)
            map.put("correctCount", correctCount);
        if (durationSec != 0)
            map.put("durationSec", durationSec);
        if (quizDetailJson != null)
            map.put("quizDetailJson", quizDetailJson);
        if (deckVersion != 0)
            map.put("deckVersion", deckVersion);
        
        return map;
    }
}
