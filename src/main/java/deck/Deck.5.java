package deck;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import app.model.CardSortEntry;
import app.model.ItemList;
import app.settings.AppHelper;
import app.settings.AppSettings;

/**
 * A deck's study state and queues. When options.isActive() or combinedDeck is true, each card list
 * has a deck list kept at the same length, where entry i names the deck card i was drawn through.
 * Every add, shuffle, sort and cut must act on both lists together.
 */
public class Deck {

	private static final AppHelper log = AppHelper.getInstance();
	private static final AppSettings settings = AppSettings.getSettings();

	private int cardsLeft;
	private int studyMode;
	private ArrayList historyList;
	private int savedPosition;
	private int savedCount;
	private int correctCount;
	private int lrnCount;
	private int wrongCount;
	private ArrayList allCards;
	private ArrayList browseCategoryDeckList;
	public int firstVisible;
	public int lastVisible;
	private boolean loaded;
	public double progress;
	private boolean locked;
	private ArrayList activeItems;
	private int batchNew;
	private boolean collapsed;
	private int batchLearn;
	private boolean answered;
	public int position;
	private int overdueCount;
	private boolean browseDirty;
	private int batchRev;
	private int passCount;
	public boolean isRootDeck;
	private int failCount;
	private int deckType;
	private double averageTime;
	private double totalTime;
	private double sessionTime;
	private ArrayList cardList;
	boolean compact;
	private boolean hidden;
	private boolean expanded;
	private int newCount;
	private int reviewCount;
	private double lastStudied;
	private boolean selected;
	private int sortOrder;
	private String title;
	private ArrayList newQueue;
	private int currentIndex;
	private ArrayList reviewQueue;
	private boolean isSorted2;
	private ArrayList newQueueDecks;
	private ArrayList reviewQueueDecks;
	private int answers;
	private boolean[] enabledFlags = new boolean[4];
	private boolean[] visibleFlags = new boolean[4];
	private int[] limits = new int[6];
	private byte[][] rawData = new byte[4][];
	private ItemList[] itemLists = new ItemList[4];
	private int[] stageCounts = new int[6];
	private int rowCount;
	private int columnCount;
	private int pageCount;
	private byte[] imageData;
	private byte[] soundData;
	private byte[] extraData;
	private DeckState state;
	private ArrayList childDecks;
	private boolean dirty;
	private boolean modified;
	private String name;
	private String path;
	private boolean combinedDeck;
	private int id;
	private String label;
	private String subtitle;
	private int level;
	private boolean enabled;
	private boolean shared;
	private boolean archived;
	private boolean dueOnly;
	private String note;
	private DeckOptions options;
	private double timeCutoff;

	public void rebuildQueues() {
		// An alpha of 0 means the default of 5000. The cap applies separately to new cards and to
		// the stage-1 queue, and it is lifted for new cards when getRowLimit() is 2.
		final int cap = (options.getAlpha() == 0) ? 5000 : options.getAlpha();
		final int newlyIntroducedCards = options.getCount();
		ArrayList<Card> newCards = new ArrayList<>();
		ArrayList<Card> activeCards = new ArrayList<>();
		ArrayList<Deck> allDecks = (options.isActive() || combinedDeck) ? new ArrayList<>() : null;
		ArrayList<Deck> activeCardsDecks = (options.isActive() || combinedDeck) ? new ArrayList<>() : null;
		if (newQueue == null) { newQueue = new ArrayList<>(); reviewQueue = new ArrayList<>(); newQueueDecks = new ArrayList<>(); reviewQueueDecks = new ArrayList<>(); }
		newQueue.clear(); reviewQueue.clear(); newQueueDecks.clear(); reviewQueueDecks.clear();
		for (int i = 0; i < 6; i++) stageCounts[i] = 0;
		double nowTime = System.currentTimeMillis() / 1000.0;
		double dayCutoff = getDayStartTime();
		for (Card card : (ArrayList<Card>) getVisibleCards()) card.setFlagged(false);
		refreshStudyList();
		for (Deck deckFlashcardList : (ArrayList<Deck>) activeItems) {
			refreshCards(deckFlashcardList, true);
			final int queueIndex = deckFlashcardList.getOptions().thresholdFor(this);
			for (Card card : (ArrayList<Card>) getCardList2()) {
				// Flags are kept per queue index, so a card reachable through several decks that
				// share an index is taken only once.
				if (card.getFlags()[queueIndex]) continue;
				if (card.getReady()) {
					card.getFlags()[queueIndex] = true;
					double stageOverride = card.getDueTime(queueIndex);
					// A card with nonzero status whose due time falls after dayCutoff is moved to
					// one second after now. That keeps it out of the due-now queue and out of
					// stageCounts[4], but it is still counted by stage below.
					if (stageOverride > dayCutoff && card.getStatusAt(queueIndex) != 0) stageOverride = nowTime + 1.0;
					if (card.getStageAt(queueIndex) == 2) {
						if (stageOverride <= nowTime) {
							activeCards.add(card);
							if (options.isActive() || combinedDeck) activeCardsDecks.add(deckFlashcardList);
						}
					} else if (card.getStageAt(queueIndex) == 0 && (newCards.size() < cap || options.getRowLimit() == 2)) {
						newCards.add(card);
						if (options.isActive() || combinedDeck) allDecks.add(deckFlashcardList);
					} else if (card.getStageAt(queueIndex) == 1 && newQueue.size() < cap) {
						newQueue.add(card);
						if (options.isActive() || combinedDeck) newQueueDecks.add(deckFlashcardList);
					}
					// Every ready card is counted by stage, including those left out by the cap.
					// Slot 4 counts due stage-2 cards and slot 5 counts cards that are not ready.
					stageCounts[card.getStageAt(queueIndex)]++;
					if (card.getStageAt(queueIndex) == 2 && stageOverride <= nowTime) stageCounts[4]++;
					card.setFlagged(true);
				} else {
					stageCounts[5]++;
				}
			}
		}
		boolean geometricMean = false;
		for (Deck deckFlashcardList : (ArrayList<Deck>) activeItems) {
			if (deckFlashcardList.getOptions().getMaxDays() != 0 || deckFlashcardList.getOptions().isEnlarged()) geometricMean = true; }
		// Several decks without limits: collect new cards card by card across all decks instead
		if (options.isActive() && activeItems.size() > 1 && !geometricMean && options.getRowLimit() != 2 && newCards.size() != 0) {
			newCards.clear();
			if (allDecks != null) allDecks.clear();
			for (Card card : (ArrayList<Card>) getVisibleCards()) {
				if (card.hasData()) {
					card.getFlags()[0] = false; card.getFlags()[1] = false; card.getFlags()[2] = false; card.getFlags()[3] = false; }
			}
			int blockedLevel = getCategoryLevel();
			Iterator iterator = getCardList2().iterator();
			do {
				if (!iterator.hasNext()) {
					break;
				}
				Card card = (Card) iterator.next();
				for (Deck deckFlashcardList : (ArrayList<Deck>) activeItems) {
					setCategoryExclusionsSingle(deckFlashcardList);
					final int queueIndex = deckFlashcardList.getOptions().thresholdFor(this);
					if (combinedDeck && deckFlashcardList.getType() != 3 && card.getDeck() != deckFlashcardList) {
						card.setReady(false);
					} else if (combinedDeck && deckFlashcardList.getType() == 3 && !deckFlashcardList.getNewCards().contains(card.getDeck())) {
						card.setReady(false);
					} else {
						card.setReady(deckFlashcardList.matchesCard(card, queueIndex, blockedLevel, true, this));
					}
					if (card.getReady() && !card.getFlags()[queueIndex]) {
						card.getFlags()[queueIndex] = true;
						if (card.getStageAt(queueIndex) == 0 && (newCards.size() < cap || options.getRowLimit() == 2)) {
							newCards.add(card);
							if (options.isActive() || combinedDeck) allDecks.add(deckFlashcardList);
						}
					}
				}
			} while (newCards.size() < cap);
		}
		// This is the room left under cap after the stage-1 cards already queued, clamped to what
		// was found. For example, with cap 100, 30 queued and 120 found, 70 new cards are added.
		int reduction = cap - newQueue.size();
		if (reduction > newCards.size()) reduction = newCards.size();
		if (reduction != 0) {
			// The shuffle is done only in the uncapped mode. Otherwise the first cards found, in
			// scan order, are the ones queued.
			if (options.getRowLimit() == 2) shuffleTogether(newCards, allDecks);
			for (int i = 0; i < reduction; i++) {
				newQueue.add(newCards.get(i));
				if (options.isActive() || combinedDeck) newQueueDecks.add(allDecks.get(i));
			}
		}
		if (activeCards.size() != 0) {
			// Shuffling first means collection order does not decide among cards the sort ranks
			// alike. With deck lists, cards and decks are sorted as pairs and then split, so the
			// two lists stay aligned.
			shuffleTogether(activeCards, activeCardsDecks);
			if (options.getMaxColumns() == 1) {
				if (options.isActive() || combinedDeck) { ArrayList pairs = new ArrayList<>(); pairCardsWithDecks(activeCards, activeCardsDecks, pairs); CardSortEntry.sortByDue(pairs); splitPairs(activeCards, activeCardsDecks, pairs); pairs.clear(); }
				else Card.sortByDue(activeCards);
			} else if (options.getMaxColumns() == 2) {
				if (options.isActive() || combinedDeck) { ArrayList pairs = new ArrayList<>(); pairCardsWithDecks(activeCards, activeCardsDecks, pairs); CardSortEntry.sortByMaturity(pairs); splitPairs(activeCards, activeCardsDecks, pairs); pairs.clear(); }
				else Card.sortByPriority(activeCards);
			} else if (options.getMaxColumns() == 3) {
				if (options.isActive() || combinedDeck) { ArrayList pairs = new ArrayList<>(); pairCardsWithDecks(activeCards, activeCardsDecks, pairs); CardSortEntry.sortByNew(pairs); splitPairs(activeCards, activeCardsDecks, pairs); pairs.clear(); }
				else Card.sortByNewFirst(activeCards);
			} else {
				if (options.isActive() || combinedDeck) { ArrayList pairs = new ArrayList<>(); pairCardsWithDecks(activeCards, activeCardsDecks, pairs); CardSortEntry.sortByInterval(pairs); splitPairs(activeCards, activeCardsDecks, pairs); pairs.clear(); }
				else Card.sortByStage(activeCards);
			}
			// Due cards are shuffled in batches of at most 20 so that the sort order holds roughly
			ArrayList<Card> batchCards = new ArrayList<>();
			ArrayList<Deck> batchDecks = (options.isActive() || combinedDeck) ? new ArrayList<>() : null;
			boolean endLoop = false;
			int idx = 0;
			while (!endLoop) {
				int batchSize = activeCards.size() - idx;
				int remaining = newlyIntroducedCards - reviewQueue.size();
				if (remaining <= batchSize) batchSize = remaining;
				// Each batch is the smaller of the cards left and the room left under
				// options.getCount(), capped at 20. The loop ends on the first batch of 20 or
				// fewer. For example, 45 due cards with a count of 100 give batches of 20, 20 and
				// 5. A count of 0 leaves reviewQueue empty.
				if (batchSize <= 20) endLoop = true; else batchSize = 20;
				batchCards.clear();
				if (options.isActive() || combinedDeck) batchDecks.clear();
				for (int i = 0; i < batchSize; i++) {
					batchCards.add(activeCards.get(idx + i));
					if (options.isActive() || combinedDeck) batchDecks.add(activeCardsDecks.get(idx + i));
				}
				idx += batchSize;
				shuffleTogether(batchCards, batchDecks);
				reviewQueue.addAll(batchCards);
				if (options.isActive() || combinedDeck) reviewQueueDecks.addAll(batchDecks);
			}
		}
		// The study mode's own queue is preferred when it is non-empty. Otherwise the value
		// reflects which of the new, review and stage-2 sets are present.
		if (studyMode == 0 && newQueue.size() != 0) cardsLeft = 0;
		else if (studyMode == 1 && reviewQueue.size() != 0) cardsLeft = 1;
		else if (studyMode == 2 && stageCounts[2] != 0) cardsLeft = 2;
		else if (newQueue.size() != 0 && reviewQueue.size() != 0 && stageCounts[2] != 0) cardsLeft = 3;
		else if (newQueue.size() != 0 && reviewQueue.size() == 0 && stageCounts[2] != 0) cardsLeft = 4;
		else if (newQueue.size() != 0) cardsLeft = 0;
		else if (reviewQueue.size() != 0 && stageCounts[2] != 0) cardsLeft = 1;
		else cardsLeft = 2;
		// A root deck never gets state 4 and falls back to 0.
		if (isRootDeck && cardsLeft == 4) {
			cardsLeft = 0;
		}
		currentIndex = -1;
		dirty = true;
	}

	public void setTimeCutoff(double timeCutoff) {
		// This is an exact comparison, so only a real change marks the deck modified.
		if (this.timeCutoff == timeCutoff) return;
		this.timeCutoff = timeCutoff;
		modified = true;
	}

	public ArrayList getPendingList() {
		return childDecks;
	}

	public boolean hasFlag(int index) {
		return enabledFlags[index];
	}

	public void rebuildQueue(boolean failedCards) {
		int initialCardCount = getActiveCards().size();
		if (initialCardCount != 0) {
			// The answer list should be exactly as long as currentIndex, except that -1 with an
			// empty list is also accepted. In dueOnly mode no check is made. When the two
			// disagree, the mismatch is logged and the index is snapped to the list length.
			if (!dueOnly && currentIndex != getAllCards().size() && (currentIndex != -1 || getAllCards().size() != 0)) {
				log.report(null,
						String.format(Locale.US, "Answer list out of sync with current card: %d %d", Integer.valueOf(currentIndex),
						Integer.valueOf(getAllCards().size())), 1, null);
				currentIndex = getAllCards().size();
			}
			if (isRootDeck) {
				for (Card c : (ArrayList<Card>) getActiveCards()) {
					if (!c.hasData()) c.loadData();
				}
			}
		} else {
			// The deck ids are cleared and answered is set only when answers were recorded.
			if (getAllCards().size() != 0) {
				getDeckIds().clear();
				answered = true;
			}
			ensureStudyList().clear();
			browseDirty = true;
			collapsed = true;
			if (cardList != null) cardList.clear();
			allCards.clear();
			browseCategoryDeckList.clear();
			correctCount = 0; lrnCount = 0; wrongCount = 0;
			// With ahead or statsHide set, the level-based scan below is skipped, and every ready
			// card is collected as it stands.
			boolean ahead = dueOnly && settings.jamesEnabled && options.getMode() == 2;
			boolean statsHide = options.getShowOverdue() || compact || ahead;
			if (options.getMode() == 3 && !statsHide) {
				if (failedCards) {
					rebuildQueues();
					return;
				}
				applyPending();
				// In mode 3, apart from study mode 2, the pending list is all that is applied
				// here.
				if (studyMode != 2) return;
			}
			currentIndex = 0;
			answers = 0;
			dirty = true;
			if (statsHide) isSorted2 = false;
			if (!statsHide) {
				ArrayList<Card> activeCards = null, dueCards = null, futureDueCards = null;
				ArrayList<Deck> activeCardsDecks = null, dueCardsDecks = null, futureDueCardsDecks = null;
				boolean firstOverdue = false;
				if (options.getMode() == 2) {
					activeCards = new ArrayList<>();
					dueCards = new ArrayList<>();
					futureDueCards = new ArrayList<>();
					activeCardsDecks = (options.isActive() || combinedDeck) ? new ArrayList<>() : null;
					dueCardsDecks = (options.isActive() || combinedDeck) ? new ArrayList<>() : null;
					futureDueCardsDecks = (options.isActive() || combinedDeck) ? new ArrayList<>() : null;
					batchNew = 0; batchLearn = 0; batchRev = 0;
					firstOverdue = overdueCount == 0 && !isSorted2;
				}
				ArrayList<Card> notDueStage1Cards = new ArrayList<>();
				ArrayList<Deck> notDueStage1CardsDecks = (options.isActive() || combinedDeck) ? new ArrayList<>() : null;
				// Without cards for today, every waiting card moves one step closer and the scan repeats
				do {
					refreshStudyList();
					int n = 0;
					for (Deck f : (ArrayList<Deck>) activeItems) {
						refreshCards(f, true);
						final int e = f.getOptions().thresholdFor(this);
						for (Card c : (ArrayList<Card>) getCardList2()) {
							// At most 20000 cards are taken per pass. Mode 3 looks only at stage-2
							// cards.
							if ((options.getMode() != 3 || c.getStageAt(e) == 2) && c.getReady() && !c.getFlags()[e] && n < 20000) {
								c.getFlags()[e] = true;
								n++;
								if (options.getMode() == 2) {
									// With getShowLeech() set, cards whose status has reached the
									// margin are flagged as seen but not placed in any list.
									if (!f.getOptions().getShowLeech() || c.getStatusAt(e) < f.getOptions().getMargin()) {
										// Level -1 means active. Level 0 means due, or future if a
										// review flag is set or options.hasOverflow() is true. A
										// positive level means the card waits.
										if (c.getFieldLevel(e) == -1) {
											activeCards.add(c);
											if (options.isActive() || combinedDeck) activeCardsDecks.add(f);
										} else if (c.getFieldLevel(e) == 0 && c.getReviewFlag(e) == 0 && !options.hasOverflow()) {
											dueCards.add(c);
											if (options.isActive() || combinedDeck) dueCardsDecks.add(f);
										} else if (c.getFieldLevel(e) == 0) {
											futureDueCards.add(c);
											if (options.isActive() || combinedDeck) futureDueCardsDecks.add(f);
										} else {
											notDueStage1Cards.add(c);
											if (options.isActive() || combinedDeck) notDueStage1CardsDecks.add(f);
										}
									}
								} else if ((options.getMode() != 0 && options.getMode() != 1 || isSorted2) && c.getFieldLevel(e) > 0) {
									notDueStage1Cards.add(c);
									if (options.isActive() || combinedDeck) notDueStage1CardsDecks.add(f);
								} else {
									getCardList().add(c);
									if (options.isActive() || combinedDeck) allCards.add(f);
								}
							}
						}
					}
					int dayCardCount = options.getMode() == 2 ? activeCards.size() + dueCards.size() + futureDueCards.size() : getActiveCards().size();
					if (dayCardCount == 0) {
						// With nothing for today and nothing waiting, the queue is left empty and
						// currentIndex is -1.
						if (notDueStage1Cards.size() == 0) { currentIndex = -1; return; }
						if (!options.isActive() && !combinedDeck) {
							final int e = options.thresholdFor(this);
							// This lowers each waiting card's level by one, never below 0, so the
							// repeated scan always ends. For example, a card at level 3 becomes
							// due after three empty passes, once its level reaches 0.
							for (Card c : notDueStage1Cards) { c.setRating(c.getFieldLevel(e) - 1, e); if (c.getFieldLevel(e) < 0) c.setRating(0, e); }
						} else {
							for (int i = 0; i < notDueStage1Cards.size(); i++) {
								Card c = notDueStage1Cards.get(i);
								int e = notDueStage1CardsDecks.get(i).getOptions().thresholdFor(this);
								c.setRating(c.getFieldLevel(e) - 1, e); if (c.getFieldLevel(e) < 0) c.setRating(0, e);
							}
						}
						notDueStage1Cards.clear();
						if (options.isActive() || combinedDeck) notDueStage1CardsDecks.clear();
						batchNew = 0; batchLearn = 0; batchRev = 0;
						firstOverdue = true;
					}
				} while ((options.getMode() == 2 ? activeCards.size() + dueCards.size() + futureDueCards.size() : getActiveCards().size()) == 0);
				if (options.getMode() == 2 && firstOverdue || options.getMode() == 3 && studyMode == 2) {
					int initialCount = options.getMode() == 2
							? activeCards.size() + dueCards.size() + futureDueCards.size()
							: getActiveCards().size();
					// A limit of 0 means no limit (999999). With getShowOverdue() set,
					// getMinLapses() is used instead of getStride().
					int minCards = options.getStride() == 0 ? 999999 : options.getStride();
					if (options.getShowOverdue()) minCards = options.getMinLapses() == 0 ? 999999 : options.getMinLapses();
					// Top up from the waiting cards, closest step first
					if (initialCount < minCards) {
						int cardsThatCanBeAdded = minCards - initialCount;
						ArrayList<Card> addList = new ArrayList<>();
						ArrayList<Deck> addListDecks = (options.isActive() || combinedDeck) ? new ArrayList<>() : null;
						final ArrayList<Card> destination = options.getMode() == 2 ? futureDueCards : getCardList();
						final ArrayList<Deck> destinationDecks = options.getMode() == 2 ? futureDueCardsDecks : allCards;
						// Waiting cards are promoted from the lowest level up to level 13,
						// shuffled within each level, with their rating reset to 0. For example,
						// with a minimum of 10 and 4 cards for today, 6 are promoted. Cards above
						// level 13 are never promoted.
						for (int stage = 1; stage <= 13; stage++) {
							addList.clear(); if (addListDecks != null) addListDecks.clear();
							if (!options.isActive() && !combinedDeck) {
								final int e = options.thresholdFor(this);
								for (Card c : notDueStage1Cards) if (c.getFieldLevel(e) == stage) addList.add(c);
							} else {
								for (int i = 0; i < notDueStage1Cards.size(); i++) {
									Card c = notDueStage1Cards.get(i); Deck f = notDueStage1CardsDecks.get(i);
									if (c.getFieldLevel(f.getOptions().thresholdFor(this)) == stage) { addList.add(c); addListDecks.add(f); }
								}
							}
							shuffleTogether(addList, addListDecks);
							int oneStageCardsToMoveOut = log.minValue(cardsThatCanBeAdded, addList.size());
							final int e = options.thresholdFor(this);
							for (int i = 0; i < oneStageCardsToMoveOut; i++) {
								Card c = addList.get(i);
								if (!options.isActive() && !combinedDeck) {
									c.setRating(0, e); destination.add(c);
								} else {
									Deck f = addListDecks.get(i); int stageIndex = f.getOptions().thresholdFor(this);
									c.setRating(0, stageIndex); destination.add(c); destinationDecks.add(f);
								}
							}
							int currentDayCardCount = options.getMode() == 2 ? activeCards.size() + dueCards.size() + futureDueCards.size() : getActiveCards().size();
							cardsThatCanBeAdded = minCards - currentDayCardCount;
							if (cardsThatCanBeAdded <= 0) break;
						}
					}
				}
				if (options.getMode() == 2) {
					final ArrayList<Card> finalCards = new ArrayList<>();
					ArrayList<Deck> finalDecks = (options.isActive() || combinedDeck) ? new ArrayList<>() : null;
					// Unlike stride and minLapses, a maxReviews of 0 is not turned into "no limit"
					// here.
					int allCardCount = options.getMaxReviews();
					if (options.getShowOverdue()) allCardCount = options.getMinLapses() == 0 ? 999999 : options.getMinLapses();
					int firstCardsToMoveOut = activeCards.size() > allCardCount ? allCardCount : activeCards.size();
					if (firstCardsToMoveOut != 0) {
						shuffleTogether(activeCards, activeCardsDecks);
						for (int i = 0; i < firstCardsToMoveOut; i++) {
							finalCards.add(activeCards.get(i));
							if (options.isActive() || combinedDeck) finalDecks.add(activeCardsDecks.get(i));
						}
					}
					// Active cards use the limit first, then due cards, then future cards. For
					// example, with a limit of 50 and 10 active, 30 due and 25 future, 10 future
					// cards are taken.
					int dueCardsToMoveOut = dueCards.size() + firstCardsToMoveOut > allCardCount ? allCardCount - firstCardsToMoveOut : dueCards.size();
					if (dueCardsToMoveOut != 0) {
						for (int i = 0; i < dueCardsToMoveOut; i++) {
							getCardList().add(dueCards.get(i));
							if (options.isActive() || combinedDeck) allCards.add(dueCardsDecks.get(i));
						}
					}
					int futureDueCardsToMoveOut = firstCardsToMoveOut + dueCardsToMoveOut + futureDueCards.size() > allCardCount ? allCardCount - firstCardsToMoveOut - dueCardsToMoveOut : futureDueCards.size();
					if (futureDueCardsToMoveOut != 0) {
						// Up to three of these go first, ahead of the shuffled rest
						int nextDueCardsToMoveOut = futureDueCardsToMoveOut > 3 ? 3 : futureDueCardsToMoveOut;
						int futureDueCardsLeft = futureDueCardsToMoveOut - nextDueCardsToMoveOut;
						// Because the list is shuffled first, the cards placed ahead are taken
						// from the tail after the shuffle. Due cards go to the card list
						// unshuffled, before them.
						shuffleTogether(futureDueCards, futureDueCardsDecks);
						for (int i = 0; i < futureDueCardsLeft; i++) {
							finalCards.add(futureDueCards.get(i));
							if (options.isActive() || combinedDeck) finalDecks.add(futureDueCardsDecks.get(i));
						}
						for (int i = 0; i < nextDueCardsToMoveOut; i++) {
							getCardList().add(futureDueCards.get(futureDueCardsLeft + i));
							if (options.isActive() || combinedDeck) allCards.add(futureDueCardsDecks.get(futureDueCardsLeft + i));
						}
					}
					shuffleTogether(finalCards, finalDecks);
					getCardList().addAll(finalCards);
					if (options.isActive() || combinedDeck) allCards.addAll(finalDecks);
					// This counts every card in the three lists, including those left out by the
					// limit.
					overdueCount = activeCards.size() + dueCards.size() + futureDueCards.size();
					if (firstOverdue) { passCount = 0; failCount = 0; }
					// After the first overdue build, an animated deck starts from -1.
					if (firstOverdue && options.isAnimated()) currentIndex = -1;
				} else if (options.getMode() != 0) {
					// Mode 0 keeps scan order. Every other mode is shuffled.
					shuffleTogether(getCardList(), allCards);
				}
				updateCounts();
				settings.refresh();
				return;
			}
			refreshStudyList();
			for (Deck f : (ArrayList<Deck>) activeItems) {
				refreshCards(f, true);
				final int e = f.getOptions().thresholdFor(this);
				for (Card c : (ArrayList<Card>) getCardList2()) {
					if (!c.getReady() || c.getFlags()[e]) continue;
					c.getFlags()[e] = true;
					getCardList().add(c);
					if (options.isActive() || combinedDeck) allCards.add(f);
				}
			}
			// The cards stay in scan order when reviewing ahead, or when overdue display is on in
			// mode 0 without settings.jamesEnabled.
			if (!ahead && (!options.getShowOverdue() || options.getMode() != 0 || settings.jamesEnabled)) {
				shuffleTogether(getCardList(), allCards);
			}
			updateCounts();
			currentIndex = ahead ? 0 : -1;
			if (options.getShowOverdue()) {
				int minLapses = options.getMinLapses() == 0 ? 999999 : options.getMinLapses();
				if (getCardList().size() > minLapses) {
					ArrayList<Card> cards = new ArrayList<>();
					ArrayList<Deck> activeCardsDecks = (options.isActive() || combinedDeck) ? new ArrayList<>() : null;
					// Only the first minLapses cards are kept. A minLapses of 0 keeps all of them.
					for (int i = 0; i < minLapses; i++) {
						cards.add((Card) getCardList().get(i));
						if (options.isActive() || combinedDeck) activeCardsDecks.add((Deck) allCards.get(i));
					}
					getCardList().clear();
					if (options.isActive() || combinedDeck) allCards.clear();
					getCardList().addAll(cards);
					if (options.isActive() || combinedDeck) allCards.addAll(activeCardsDecks);
				}
			}
		}
	}

}
