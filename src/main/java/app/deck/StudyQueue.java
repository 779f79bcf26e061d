package app.deck;

/**
 * One of a deck's five study queues (Deck's studyQueues).
 */
public class StudyQueue {
}
