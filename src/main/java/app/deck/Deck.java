package app.deck;

import android.database.sqlite.SQLiteStatement;
import app.model.CardSlots;
import app.model.DeckStats;
import app.model.ItemList;
import app.search.MatchRule;
import app.settings.AppHelper;
import app.settings.AppSettings;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Iterator;

public class Deck {

	private static SQLiteStatement insertDeckStatement;
	private static final AppHelper appHelper = AppHelper.getInstance();
	private static final AppSettings settings = AppSettings.getInstance();
	private ArrayList answerItems;
	private int reviewedToday;
	private int studyMode;
	private ArrayList activeItems;
	private int graduatedCount;
	private ArrayList cachedCards;
	private int categoryTotal;
	private ArrayList activeCards;
	private int newToday;
	private ArrayList cardCache;
	private int learnToday;
	private ArrayList pendingCategories;
	private int reviewToday;
	// deck used for each answered card, parallel to the active cards
	private ArrayList cardDecks;
	private boolean dirtyAll;
	private ArrayList browseCategories;
	public int answerCount;
	public int cardTotalSaved;
	private boolean dirty;
	private boolean buried;
	public double averageEase;
	private boolean locked;
	private ArrayList tempList;
	private int columnCount;
	private boolean collapsed;
	private Deck parentDeck;
	private int nestLevel;
	private boolean answered;
	public int bestScore;
	private int overdueCount;
	private boolean countsDirty;
	public boolean fresh;
	private int pendingCount;
	private boolean handlesDirty;
	public boolean fresh2;
	private int categoryCount;
	private int reviewTally;
	private boolean autoBury;
	private double aboveInterval;
	private double avgInterval;
	private double easeFactor;
	private ArrayList cardList;
	boolean compact;
	private ArrayList subDecks;
	private boolean extraWorking;
	private boolean loaded;
	private int dailyLimit;
	private int studiedToday;
	private int cardIndexA;
	private int cardIndexB;
	private double averageA;
	private double decay;
	private int countB;
	private double averageEase2;
	private boolean dirty3;
	private int lapseTotal;
	private int dueLimit;
	private int dayLimit;
	private int minDue;
	private String template;
	private int dueOffset;
	private boolean allLearned;
	private ArrayList addedCards;
	private int currentIndex;
	private ArrayList addedLater;
	private boolean buried2;
	private ArrayList learnDecks;
	private ArrayList filterList;
	private int answers;
	private ArrayList cardList2;
	private boolean[] enabledFlags2 = new boolean[4];
	private int[] counters = new int[6];
	private byte[][] blobs = new byte[4][];
	private CardBucket[] slots = new CardBucket[5];
	private ItemList[] cardHandles = new ItemList[4];
	private boolean[] blobDirty = new boolean[4];
	private ItemList[] extraHandles = new ItemList[4];
	private float[] colorComponents = new float[6];
	private int[] blobCounts = new int[6];
	private int deckId;
	private int clientId;
	private int counter;
	private CardSlots scheduler;
	private byte[] blobCardOrder;
	private byte[] blobCardShow;
	private byte[] blobBrowseCard;
	private byte[] answerBytes;
	private byte[] blobCardOrderByName;
	private CardListing cardPicker;
	private ArrayList childDecks;
	private ArrayList altChildren;
	private boolean dirty2;
	private boolean changed;
	private String name;
	private String description;
	private int deckType;
	private String filterSearch;
	private boolean hidden;
	private String mediaFolder;
	private int parentId;
	private int identifier;
	private String description2;
	private String deckNote;
	private String cloudId;
	private TemplateSet renderer;
	private boolean open;
	private int displayType;
	private boolean frozen2;
	private boolean frozen;
	private int coursePosition;
	private int spaceSeen;
	private boolean sortDirty;
	private String iconName;
	private DeckOptions options;
	private double totalShown;
	private int designId;

	// Orders decks by their sort position.
	private static class DeckComparator implements Comparator {

		@Override
		public int compare(Object o1, Object o2) {
			return compareDecks((Deck) o1, (Deck) o2);
		}

		/**
		 * Sorts ascending by position; equal positions return 0, so a stable sort keeps their
		 * existing order.
		 */
		public int compareDecks(Deck deck1, Deck deck2) {
			if (deck1.getPosition3() < deck2.getPosition3()) {
				return -1;
			} else if (deck1.getPosition3() > deck2.getPosition3()) {
				return 1;
			} else {
				return 0;
			}
		}
	}

	// Reverts the last answer and the statistics it changed.
	public void undoLastStep() {
		// Precondition: currentIndex is at least 1; at 0 the index -1 throws
		// IndexOutOfBoundsException.
		int cardType = (Integer) getAllCards().get(currentIndex - 1);
		getDeckIds().remove(currentIndex - 1);
		answered = true;
		// cardList is trimmed only when it holds exactly one entry per answered step.
		if (cardList != null && (getOrCreateCardList().size() == currentIndex)) {
			cardList.remove(currentIndex - 1);
		}
		currentIndex -= 1;
		// Mirrors how answers was counted: type 0, and type 3 while overdue cards are shown, never
		// added to it.
		if ((cardType != 0)
				&& !((cardType == 3) && options
						.getShowOverdue())) {
			answers -= 1;
		}

		changed = true;
		Card card = (Card) getActiveCards().get(currentIndex);

		Deck otherDeck = this;

		// cardDecks can be shorter than the active cards; positions past its end use this deck.
		if (currentIndex < cardDecks.size()) {
			otherDeck = (Deck) (cardDecks.get(currentIndex));
		}

		int parent = otherDeck.getOptions().thresholdFor(this);

		if (settings.flagL2) {
			card.getDeck().clearReviewedInTree();
		}

		DeckStats deckData = card.getDeck().getStats()
				.getOrCreateSlot(parent);

		// In compact or auto bury mode only the review and relearn counts are reversed, and type 3
		// answers leave both alone.
		boolean b2 = ((compact || autoBury) ? true : false);
		if (b2) {
			if (cardType != 3) {
				deckData.reviewCards.add(-1);
				if (cardType != 0) {
					deckData.relearnCards.add(-1);
				}
			}

		} else {
			if (options.getMode() == 3
					&& studyMode == 0) {
				if (((card.getStatusAt(parent) >= (otherDeck.getOptions()
						.getOffset() - 1) && (cardType == 1)) || ((cardType >= 2) && (cardType != 250)))) {
					deckData.learningCards.add(-1);
				}
				if (cardType <= 2) {
					deckData.suspendedCards.add(-1);
				}
			} else if (cardType <= 2) {
				deckData.reviewCards.add(-1);

				if (cardType != 0) {
					deckData.relearnCards.add(-1);
				}

				if (card.getReviewFlag(parent) == 0
						&& options.getMode() != 3) {
					deckData.learningCards.add(-1);
				}

				// The due figure is capped at the margin before and after previewing the same
				// answer, and the difference is backed out. For example, margin 5, status 7 and
				// preview hint 2 give old 5 and new 2, so buriedCards gets +3.
				int oldDue = appHelper.minValue(
						card.getStatusAt(parent),
						otherDeck.getOptions().getMargin());
				updateCardSchedule(card, parent, cardType, true, otherDeck);
				int newDue = appHelper.minValue(
						card.getScheduleHint(),
						otherDeck.getOptions().getMargin());
				deckData.buriedCards.add(-(newDue - oldDue));
			}
			if (options.getMode() == 3
					&& studyMode == 1
					&& cardType <= 2) {
				deckData.addEvenCount(-1, card.getRepsAt(parent));
				if (cardType != 0) {
					deckData.addOddCount(-1, card.getRepsAt(parent));
				}
			}
		}

		if (options.getMode() == 2 && !b2) {
			if (!buried2) {
				if (card.getFieldLevel(parent) != -1) {
					categoryTotal -= 1;
				}
			}
			if (cardType != 0) {
				overdueCount += 1;
			}
			if (card.getFieldLevel(parent) != -1) {
				categoryCount -= 1;
				if (cardType != 0) {
					reviewTally -= 1;
				}
			}
		}
	}

	public boolean isCardListEmpty() {
		return cardList2 == null || cardList2.size() == 0;
	}

	// Start of the current study day in seconds; a far future time when no day start hour is set.
	public double getDayStartTime() {
		if (options.getDayStartHour() == 0) {
			// A day start hour of 0 returns this fixed value instead of a computed time.
			return 4.1024448E09;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, options.getDayStartHour());
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		double dayStart = calendar.getTimeInMillis() / 1000.0;
		return dayStart > System.currentTimeMillis() / 1000.0 ? dayStart - 86400.0 : dayStart;
	}

	/**
	 * The changed flag is set only when the value actually changes.
	 */
	public void setPaused(boolean on) {
		if (locked == on)
			return;
		locked = on;
		changed = true;
	}

	public void updateFromSync(String name, String description, String tags,
			String deckNote, byte[] blobCardOrder, byte[] blobCardShow,
			byte[] blobBrowseCard, byte[] blobNew, byte[] blobLearn,
			byte[] blobRev, byte[] blobLapse, byte[] blobSched,
			byte[] blobCardOrderByName, byte[] blobRecord, byte[] blobStats) {

		ArrayList decks1 = null;
		ArrayList decks2 = null;
		String filters = null;

		// Only types 0 and 3 are accepted. Type 3 keeps its filter and child lists across the
		// re-parse; they are restored after the child lists are recreated.
		if (deckType == 0 || deckType == 3) {

			if (deckType == 3) {
				filters = filterSearch;
				if (filters == null) {
					filters = "";
				}
			}

			if (deckType == 3) {
				decks1 = childDecks;
			}

			if (deckType == 3) {
				if (hidden) {
					decks2 = altChildren;
				}
			}
		} else {
			appHelper.crashWithMessage(
					"deck type not standard/combo in updateFromSync.");
		}

		parseFields(name, description, tags, deckNote);

		parseRecord(blobRecord);

		// Stats are rebuilt only for types other than 3, 4 and 7.
		if (deckType != 4 && deckType != 3 && deckType != 7) {
			scheduler = new CardSlots(blobStats);
			scheduler.listener = this;
		}

		this.blobCardOrder = blobCardOrder;
		this.blobCardShow = blobCardShow;
		this.blobBrowseCard = blobBrowseCard;
		this.blobs[0] = blobNew;
		blobs[1] = blobLearn;
		blobs[2] = blobRev;
		blobs[3] = blobLapse;

		this.answerBytes = blobSched;
		this.blobCardOrderByName = blobCardOrderByName;

		cardPicker = new CardListing(this);

		if (deckType == 4 || deckType == 3) {
			childDecks = new ArrayList();
		}

		if (deckType == 3) {
			if (hidden) {
				altChildren = new ArrayList();
			}
		}

		// Nonzero page ids in the option rules are looked up in the settings items and replaced by
		// the found deck's id; ids with no match keep their value.
		if (options != null) {
			ArrayList optionItems = options.getItems();
			if (optionItems != null && optionItems.size() != 0) {
				for (Iterator iter = optionItems.iterator(); iter.hasNext();) {
					MatchRule item = (MatchRule) iter.next();

					if (item.getPageId() != 0) {

						Deck deck = deckAt(
								settings.getItems(),
								item.getPageId());

						if (deck != null) {
							item.setPageId(deck.getDueCount());
						}
					}
				}
			}
		}

		Deck otherDeck = null;

		if (deckType == 3) {
			setFilterSearch(filters);

			childDecks.addAll(decks1);

			if (hidden) {
				altChildren.addAll(decks2);
			}
		}

		// The parent id is remapped the same way; 0 means no parent and is left unchanged.
		if (parentId != 0) {
			otherDeck = deckAt(settings.getItems(),
					parentId);
		}

		if (otherDeck != null) {
			parentId = otherDeck.getDueCount();
		}

		this.blobCardOrderByName = remapIdsBackward(blobCardOrderByName);

		// All cached lists and counters are cleared so the calls below rebuild them from the new
		// blobs.
		answerItems = null;
		for (int i = 0; i < 5; i++) {
			slots[i] = null;
		}

		activeItems = null;
		cachedCards = null;
		activeCards = null;
		cardCache = null;
		pendingCategories = null;
		cardDecks = null;
		browseCategories = null;

		for (int i = 0; i < 4; i++) {
			cardHandles[i] = null;
		}

		loaded = false;
		dailyLimit = 0;
		studiedToday = 0;
		cardIndexA = 0;
		cardIndexB = 0;
		averageA = 0;
		countB = 0;

		averageEase2 = 0;

		dirty3 = false;

		lapseTotal = 0;
		dueLimit = 0;
		for (int i = 0; i < 6; i++) {
			colorComponents[i] = 0;
		}
		dayLimit = 0;
		minDue = 0;
		dueOffset = 0;
		allLearned = false;
		addedCards = null;
		addedLater = null;
		learnDecks = null;
		filterList = null;
		for (int i = 0; i < 6; i++) {
			blobCounts[i] = 0;
		}
		reviewedToday = 0;
		studyMode = 0;
		graduatedCount = 0;
		categoryTotal = 0;
		newToday = 0;
		learnToday = 0;
		reviewToday = 0;
		dirtyAll = false;
		answerCount = 0;
		cardTotalSaved = 0;
		averageEase = 0;
		tempList = null;

		parentDeck = null;
		bestScore = 0;
		fresh = false;
		dirty2 = true;

		getRenderer().setDirty(true);
		if (options != null) {
			options.setChanged(true);
		}
		getActiveCards();
		getAllCards();
		getStudyList2();

		for (int i = 0; i < 4; i++) {
			getCardArray(i);
		}
		collapsed = true;
		answered = true;
		countsDirty = true;
		handlesDirty = true;

		// Type 3 decks do not fill counters, mark blobs dirty or bury, because they get no card
		// blobs of their own.
		if (deckType != 3) {
			fillCountersFromBlobs();
		}

		if (deckType != 3) {
			for (int i = 0; i < 4; i++) {
				blobDirty[i] = true;
			}
		}

		if (deckType != 3) {
			getCardList2();
		}

		if (deckType != 3) {
			buried = true;
		}
	}

	public boolean isSynced() {
		return hidden;
	}

	public int getPosition() {
		return currentIndex;
	}

	public void reloadCounts() {
		resetCounts();
		loadCounts(false);
	}

	public void setHidden(boolean on) {
		if (dirty == on)
			return;
		dirty = on;
		changed = true;
	}

	public ArrayList getNewCards() {
		return childDecks;
	}

	public boolean isOpen() {
		return open;
	}

	public boolean isFrozen() {
		return frozen;
	}

	public void setParentId(int parentId) {
		if (this.parentId == parentId)
			return;
		this.parentId = parentId;
		dirty2 = true;
	}

	public void updateCardSchedule(Card card, int index, int difficulty,
			boolean next, Deck otherDeck) {
		int repCount = card.getStageAt(index);
		int intervalCount = card.getReviewCount(index);
		int reviewCount = card.getReviewFlag(index);
		int lapseCount = card.getCorrectAt(index);
		int rep = card.getStatusAt(index);
		int cardType = card.getRepsAt(index);
		int cardDue = card.getFieldLevel(index);
		double lastReview = card.getEaseAt(index);
		double interval = card.getDueTime(index);

		boolean failed = (difficulty != 0);

		// A stored time of 0.0 means no time was recorded, so the current time is used instead.
		double since_last_review = card.getValues()[index] == 0.0 ? appHelper
				.nowSeconds() : card.getValues()[index];

		if (options.getEnabled() && buried2) {
			if (failed) {
				cardDue = 1;
				intervalCount = (intervalCount == 0) ? 1 : 0;
			} else if (options.getMode() == 2) {
				cardDue = -1;
			}
		} else {
			// new level, capped at 12
			int newRep = 12;
			if (options.getMode() == 2) {
				if (cardDue != -1) {
					reviewCount++;
					if (failed) {
						lapseCount++;
						int advanced = rep + difficulty;
						if (advanced <= 12) {
							newRep = advanced;
						}
						cardDue = newRep + 1;
						rep = newRep;
						// Any nonzero value becomes 0 and 0 becomes 1.
						intervalCount = (intervalCount == 0) ? 1 : 0;
					} else {
						// A pass lowers the streak by the configured amount but never below 0.
						rep = appHelper.maxValue(
								rep - otherDeck.getOptions().getReduceStreakBy(), 0);
						cardDue = -1;
					}
					lastReview = since_last_review;
				} else if (failed) {
					boolean enabled = options.getEnabled();
					cardDue = -2;
					if (!enabled) {
						if (intervalCount == 0) {
							intervalCount = 1;
						} else {
							intervalCount = 0;
						}
					}
				}
			} else if (options.getMode() == 0 && difficulty == 3) {
				if (cardDue == 0) {
					cardDue = 1;
				}
			} else {
				if (options.getMode() != 3 || repCount != 1000 && difficulty < 3
						&& (studyMode != 1000 || rep != 0 || reviewCount == 0)) {
					reviewCount += 1;
					lapseCount = failed ? lapseCount + 1 : lapseCount;
				}
				if (difficulty >= 3) {
					newRep = rep;
				} else if (failed) {
					int advanced = rep + difficulty;
					if (advanced <= 12) {
						newRep = advanced;
					}
				} else {
					newRep = 0;
				}
				if (options.getEnabled() && !buried2 && !failed
						&& (options.getMode() != 3 || studyMode == 2)) {
					cardDue = 0;
				} else {
					cardDue = newRep + 1;
					if (failed) {
						intervalCount = (intervalCount == 0) ? 1 : 0;
					}
				}

				if (options.getMode() == 3) {
					// Answers 210 to 216 map to 0, 1, 8, 24, 72, 168 and 504 hours; 217 to 220
					// fall back to 1 hour. For example, 213 sets the interval to now plus 86400
					// seconds.
					if (difficulty >= 210 && difficulty <= 220) {
						int hours;
						if (difficulty == 210) {
							hours = 0;
						} else if (difficulty == 211) {
							hours = 1;
						} else if (difficulty == 212) {
							hours = 8;
						} else if (difficulty == 213) {
							hours = 24;
						} else if (difficulty == 214) {
							hours = 72;
						} else if (difficulty == 215) {
							hours = 168;
						} else if (difficulty == 216) {
							hours = 504;
						} else {
							hours = 1;
						}

						rep = newRep;
						interval = since_last_review + hours * 3600;
						lastReview = since_last_review;
					} else if (difficulty == 250) {
						rep = newRep;
						repCount = 0;
					} else if (difficulty == 251) {
						lastReview = 0.0;
						interval = 0.0;
						repCount = 1;
						cardType = 0;
						lapseCount = 0;
						cardDue = 0;
						rep = 0;
						reviewCount = 0;
					} else {
						if (studyMode != 2) {
							int nf = Card.nextState(repCount, lastReview, cardType,
									interval, rep, difficulty, !next, otherDeck,
									null);

							// A card at stage 1 graduates to stage 2 once its level reaches the
							// offset or the answer is 2 or more. Only real answers count toward
							// graduatedCount, not previews.
							if (repCount == 1
									&& (newRep >= otherDeck.getOptions().getOffset() || difficulty >= 2)) {

								if (!next) {
									graduatedCount += 1;
								}
								cardType = nf;
								repCount = 2;
								newRep = 0;
								reviewCount = 0;
								lapseCount = 0;
								cardDue = 1;
							} else if (repCount == 2) {
								cardType = nf;
							}
						}

						if (repCount == 2 && studyMode != 2) {
							// Review limits 1, 2 and 3 add 120, 900 and 3600 seconds, and 4 adds
							// min(8, cardType) hours. Other limits except 7 make the card due at
							// once. For example, limit 4 with cardType 10 adds 28800 seconds.
							if (difficulty == 0
									&& otherDeck.getOptions().getReviewLimit() != 7) {
								if (otherDeck.getOptions().getReviewLimit() == 1) {
									interval = since_last_review + 120.0;
									rep = newRep;
									lastReview = since_last_review;
								} else if (otherDeck.getOptions().getReviewLimit() == 2) {
									interval = since_last_review + 900.0;
									rep = newRep;
									lastReview = since_last_review;
								} else if (otherDeck.getOptions().getReviewLimit() == 3) {
									interval = since_last_review + 3600.0;
									rep = newRep;
									lastReview = since_last_review;
								} else if (otherDeck.getOptions().getReviewLimit() != 4) {
									rep = newRep;
									lastReview = since_last_review;
									interval = lastReview;
								} else {
									interval = since_last_review
											+ (float) Math.min(8, cardType) * 60.0 * 60.0;
									rep = newRep;
									lastReview = since_last_review;
								}
							} else {
								interval = since_last_review + cardType * 3600;
								rep = newRep;
								lastReview = since_last_review;
							}
						} else {
							rep = newRep;
							lastReview = since_last_review;
						}
					}
				} else {
					rep = newRep;
					lastReview = since_last_review;
				}
			}
		}

		// A preview call (next true) stores only the schedule hint and pass count and returns
		// before any statistic or card field changes; undoLastStep relies on this to measure the
		// due change without altering the card.
		if (next) {
			card.setScheduleHint(rep);
			card.setPassCount(cardType);
			return;
		}

		DeckStats deckData = card.getDeck().getStats()
				.getOrCreateSlot(index);
		// Both values are capped at fill times 24 before the difference is taken. For example,
		// fill 3 caps at 72, so 50 rising to 100 adds 22.
		int oldMature = appHelper.minValue(card.getRepsAt(index),
				otherDeck.getOptions().getFill() * 24);
		int newMature = appHelper.minValue(cardType,
				otherDeck.getOptions().getFill() * 24);

		deckData.matureCards.add(newMature - oldMature);

		// Each field is written back only when its value differs from the one stored.
		if (card.getStageAt(index) != repCount) {
			card.setCardType(repCount, index);
		}
		if (card.getReviewCount(index) != intervalCount) {
			card.setIntervalAt(intervalCount, index);
		}
		if (card.getReviewFlag(index) != reviewCount) {
			card.setCountAt(reviewCount, index);
		}
		if (card.getCorrectAt(index) != lapseCount) {
			card.setLapseAt(lapseCount, index);
		}
		if (card.getStatusAt(index) != rep) {
			card.setLapseCount(rep, index);
		}
		if (card.getRepsAt(index) != cardType) {
			card.setStageAt(cardType, index);
		}
		if (card.getFieldLevel(index) != cardDue) {
			card.setRating(cardDue, index);
		}
		if (card.getEaseAt(index) != lastReview) {
			card.setLastReviewAt(lastReview, index);
		}
		if (card.getDueTime(index) != interval) {
			card.setEaseAt(interval, index);
		}

	}

	public String getLabel2() {
		return description;
	}

	/**
	 * flagBit must be 0 to 3.
	 */
	public boolean isFlagSet(int flagBit) {
		return enabledFlags2[flagBit];
	}

	public void applyPending() {
		currentIndex = 0;
		answers = 0;
		changed = true;

		// Mode 2 discards pending cards without adding them; the four pending lists are cleared in
		// every mode and must not be null.
		if (studyMode != 2) {

			if (studyMode == 0) {
				getCardList().addAll(addedCards);
				if (options.isActive() || hidden) {
					cardDecks.addAll(learnDecks);
				}
				for (int i = 0; i < getActiveCards().size(); i++) {
					Deck cardDeck;

					Card card = (Card) getActiveCards().get(i);

					if (i < cardDecks.size()) {
						cardDeck = (Deck) ((cardDecks.get(i)));
					} else {
						cardDeck = this;
					}

					int parent = cardDeck.getOptions().thresholdFor(this);

					// Cards still at stage 0 are moved to stage 1 when added.
					if (card.getStageAt(parent) == 0) {
						card.setCardType(1, parent);
					}
				}
				if (options.getRowLimit() != 1) {
					// Cards and their decks are shuffled together so cardDecks stays parallel to
					// the card list.
					shuffleTogether(getCardList(), cardDecks);
				}
			} else {
				getCardList().addAll(addedLater);
				if (options.isActive() || hidden) {
					cardDecks.addAll(filterList);
				}
			}

			clearCardParents();
		}

		addedLater.clear();
		addedCards.clear();
		filterList.clear();
		learnDecks.clear();
	}

	public void setMediaFolder(String path) {
		// A missing trailing slash is added, so "media" is stored as "media/". A null path clears
		// the folder, and an unchanged value leaves dirty2 untouched.
		if (path != null && !path.endsWith("/")) {
			path = path + "/";
		}
		String current = mediaFolder;
		if ((current == null ? "" : current).equals(path != null ? path : "")) {
			return;
		}
		mediaFolder = path == null || path.length() == 0 ? null : path;
		dirty2 = true;
	}

	public void updateSubDeckFromSync(String name, int sortIndex, String template,
			String optionsData, byte[] cardOrder, byte[] blobRecord) {
		// Only type 7 sub decks are accepted here.
		if (deckType != 7) {
			appHelper.crashWithMessage("deck type not subDeck in updateSubDeckFromSync.");
		}
		setName(name);
		setSortIndex(sortIndex);
		renderer = null;
		this.template = template;
		(this.options = new DeckOptions(optionsData)).setDeck(this);
		// The card handles are cleared after the new options are set and are rebuilt below with
		// them.
		blobCardOrderByName = remapIdsBackward(cardOrder);
		parseRecord(blobRecord);
		for (int i = 0; i < 4; i++) {
			cardHandles[i] = null;
		}
		dirty2 = true;
		getRenderer().setDirty(true);
		if (options != null) {
			options.setChanged(true);
		}
		for (int i = 0; i < 4; i++) {
			getCardArray(i);
		}
		handlesDirty = true;
	}

	// Creates the two direction sub decks when none exist yet.
	public void addDefaultSubDecks() {
		// Runs only when there are no sub decks. Index 0 gets the forward template and true; index
		// 1 gets the reverse one.
		if (subDecks == null || subDecks.size() == 0) {
			for (int i = 0; i < 2; i++) {
				addSubDeck(i == 0 ? "1 \u2192 2" : "2 \u2192 1", i == 0,
						i == 0 ? TemplateSet.forwardTemplate() : TemplateSet.reverseTemplate(), null, i);
			}
		}
	}

	public int getDueCount() {
		return deckId;
	}

	public int getReviewCount() {
		return answers;
	}

}
