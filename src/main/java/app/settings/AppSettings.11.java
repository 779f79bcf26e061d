/*
 * Turns a choice made in an option screen into stored deck options. applyOption matches the option
 * item's name against a fixed list of labels and parses the selected text into an int, float,
 * boolean or string. It writes the value through a DeckOptions setter, either to every collected
 * deck or to one fallback deck. It also writes the value to the global options held by the deck
 * database when all decks are targeted or no deck is in scope. A few options have side effects:
 * card order renames items in three cached option screens, "Cards Become New" resets card answers,
 * and the starred maximum interval caps the intervals already stored on cards.
 */
package app.settings;

import app.deck.Card;
import app.deck.Deck;
import app.deck.DeckOptions;
import java.util.ArrayList;
import java.util.HashMap;
import table.OptionGroup;
import table.OptionItem;

public class AppSettings {
	/**
	 * When either this flag or applyToAllDecks is set, applyOption widens a change to all decks
	 * unless the fallback deck is an Intro or Readme special deck. These flags can only switch
	 * widening on; they never narrow a change.
	 */
	public boolean altGoalMode;
	public boolean applyToAllDecks;
	/**
	 * Helper that does all number parsing in applyOption. Its parseInt and parseFloat receive the
	 * selected text after any prefix, suffix or decimal comma has been handled.
	 */
	private AppHelper settings;
	public int browseTapRightMeans;
	/**
	 * Reported as-is by isModified.
	 */
	private boolean dbCopied;
	public boolean allowCustomChoices;
	public int cardCount;
	/**
	 * Raw map from screen title to OptionGroup. applyOption casts the values stored under the
	 * three "Deck Options" titles and expects all three to be present whenever card order
	 * relabelling runs.
	 */
	private HashMap screens;
	/**
	 * Raw list given to Deck.collectDecks as the source whenever a change applies to all decks.
	 */
	private ArrayList decks;
	public int standardTapBottomMeans;
	public int swipeSensitivity;
	/**
	 * Chooses which confirmation theme label is stored as an empty string: "Japan" when set,
	 * "Guitar" otherwise.
	 */
	public boolean useJapaneseTheme;
	/**
	 * Deck whose card order decides how the repeat-missed item is labelled in the option screens.
	 * It must be non-null whenever a card order change reaches the relabelling block, because it
	 * is dereferenced there without a check.
	 */
	private Deck currentDeck2;
	/**
	 * When set, every slideshow delay change is also written to side index 1, in addition to the
	 * side named in the option.
	 */
	public boolean mirrorSlideshowDelay;
	
	/**
	 * Applies one selected value to the decks in scope. barDeck and popupDeck are reduced by
	 * DeckOptions.chooseFallback to a single target deck, which may be null; allDecks, possibly
	 * forced on by the mode flags, instead sends the value to every deck collected from decks.
	 * Each branch follows one pattern: parse selected, write the value to each collected deck or
	 * to the fallback deck, then mirror it into the global options when allDecks is true or there
	 * is no fallback deck. An option name that matches no branch is ignored.
	 */
	public void applyOption(OptionItem item, String selected, Deck barDeck, Deck popupDeck, boolean allDecks) {
		// Computed first because the Intro/Readme test below needs it. A null result means no deck
		// is in scope, so unless allDecks is set, writes later go to the global options only.
		Deck fallbackDeck = DeckOptions.chooseFallback(barDeck, popupDeck, item.getName());
		// Stays null unless allDecks ends up true. Every branch reads it only under allDecks, so
		// the loops never see a null list.
		ArrayList decks2 = null;
		// Set only for "Card Theme" under one of the mode flags, and forwarded as the last
		// argument of Deck.collectDecks.
		boolean checkIfType2 = false;  
		String optionName = item.getName();
		if (altGoalMode || applyToAllDecks) {
			// A deck with no special type counts as ordinary. With a null fallback deck, allDecks
			// keeps the caller's value even in these modes.
			if (fallbackDeck != null 
					&& (fallbackDeck.getSpecialType()==null || (!fallbackDeck.getSpecialType().equals("Intro") && !fallbackDeck.getSpecialType().equals("Readme")))) {
				allDecks = true; // every deck except Intro and Readme applies to all decks
			}   
			if (optionName.equals("Card Theme")) {
				checkIfType2 = true;
			}
		}
		// per-category options on a deck that isn't a category go to each of its categories
		if ((popupDeck == null || popupDeck == barDeck) && !allDecks
				&& barDeck != null && !barDeck.isCategory()) {
			if (DeckOptions.isPerCategoryOption(optionName)) {
				ArrayList categories = barDeck.getCategories();
				// Each recursive call passes the category as popupDeck and false for allDecks.
				// Inside that call the guard above fails whenever the category differs from
				// barDeck, which stops the recursion after one level. The mode flags are
				// re-checked in every call and can still widen it to all decks. After the loop
				// this call carries on and also applies the value to its own fallback deck.
				for (int i = 0; i < categories.size(); i++) {
					Deck cat = (Deck) categories.get(i);
					applyOption(item, selected, barDeck, cat, false);
				}				
			}
		} 
		if (allDecks) {
			// The int argument is 1 only for options DeckOptions classifies as per-category, and 0
			// for all others. The three boolean flags before it are the same for every option.
			decks2 = Deck.collectDecks(decks, true, false, true, DeckOptions.isPerCategoryOption(item.getName()) ? 1 : 0, checkIfType2);
		} 
		// The chain is tested top to bottom and at most one branch runs. Options that carry a side
		// digit at the end of their name are matched with startsWith on their prefix rather than
		// equals.
		if (optionName.equals("Card Order")) {
			// Maps the label to an order code: "Random" gives 1, either spelling of the Leitner
			// label gives 2, "Spaced Repetition" gives 3, and any other label leaves 0.
			int type = 0;
			if (selected.equals("Random")) {
				type = 1;
			} else if (selected.equals("Short Term Goal / Leitner") || selected.equals("Short-Term Goal / Leitner")) {
				type = 2; 
			} else if (selected.equals("Spaced Repetition")) {
				type = 3; 
			}
			// This is the write pattern shared by every branch. Under allDecks each collected deck
			// gets the value. Otherwise only the fallback deck does, and a null fallback deck is
			// skipped without error.
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setCardOrder(type);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setCardOrder(type);
				}	
			}
			// The global options receive the value only when it went to all decks or when no deck
			// was in scope, so a change aimed at one specific deck never alters the global
			// default. For example, allDecks false with a fallback deck writes that deck only, and
			// allDecks false with no deck writes the global options only.
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setCardOrder(type);
    		}
			// Relabelling runs after the writes above, so currentDeck2's order already reflects
			// this change when it is the fallback deck or one of the collected decks. The item is
			// renamed in all three cached screens. Because the branch a later applyOption call
			// takes depends on item.getName(), the new label also decides whether that item is
			// handled as "Repeat Missed" or "SR Repeat Missed".
			if (allDecks || fallbackDeck == currentDeck2) {
					OptionGroup deckOptsAdv = (OptionGroup)screens.get("Deck Options - Adv");
					OptionGroup deckOptsBasicid = (OptionGroup)screens.get("Deck Options - Basic");
					OptionGroup deckOptsSubLayout = (OptionGroup)screens.get("Deck Options - SubLayout");
					// Order 3 is the code "Spaced Repetition" maps to above. Only the Adv screen
					// is probed; the Basic and SubLayout screens must hold the same item, because
					// their lookups are not null-checked.
					if (currentDeck2.getOptions().getCardOrder() != 3) {
						if (deckOptsAdv.findItem("SR Repeat Missed") != null) {
							deckOptsAdv.findItem("SR Repeat Missed").setName("Repeat Missed");
							deckOptsBasicid.findItem("SR Repeat Missed").setName("Repeat Missed");
							deckOptsSubLayout.findItem("SR Repeat Missed").setName("Repeat Missed");
						}
					}
					if (currentDeck2.getOptions().getCardOrder() == 3) {
						if (deckOptsAdv.findItem("Repeat Missed") != null) {
							deckOptsAdv.findItem("Repeat Missed").setName("SR Repeat Missed");
							deckOptsBasicid.findItem("Repeat Missed").setName("SR Repeat Missed");
							deckOptsSubLayout.findItem("Repeat Missed").setName("SR Repeat Missed");
						}
					}
			}
		} else if (optionName.equals("Repeat Missed")) {
			// Only the exact text "Yes" enables it; any other selection stores false.
			boolean enabled = selected.equals("Yes");
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setRepeatMissed(enabled);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setRepeatMissed(enabled);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setRepeatMissed(enabled);
    		}
		} else if (optionName.equals("Show Side First")) {
			// "Side 1" gives 0, "Side 2" 1, "Random" 2 and "Alternate" 3. An unknown label also
			// falls back to 0, the same as "Side 1".
			int show = 0;
			if (selected.equals("Side 1")) {
				show = 0;
			} else if (selected.equals("Side 2")) {
				show = 1;
			} else if (selected.equals("Random")) {
				show = 2; 
			} else if (selected.equals("Alternate")) {
				show = 3; 
			}
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setShowSideFirst(show);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setShowSideFirst(show);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setShowSideFirst(show);
    		}
		} else if (optionName.equals("Stat Direction")) {
			// The selection is 1-based and the stored direction 0-based, so "2" becomes 1.
			int right = settings.parseInt(selected);
			right--;
			
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setStatDirection(right);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setStatDirection(right);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setStatDirection(right);
    		}			
		} else if (optionName.equals("Multiple Choice")) {
			boolean mcOn = selected.equals("On");
			
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setMultipleChoice(mcOn);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setMultipleChoice(mcOn);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setMultipleChoice(mcOn);
    		}
		} else if (optionName.equals("Max Options")) {
			int max = settings.parseInt(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setMaxOptions(max);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setMaxOptions(max);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setMaxOptions(max);
    		}
		} else if (optionName.equals("Limit Options to Category")) {
			// "Off" stores 0; any other text is parsed as the limit, so "2" stores 2.
			int limited = 0; // off
			if (!selected.equals("Off")) {
				limited = settings.parseInt(selected);
			}
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setLimitOptionsToCategory(limited);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setLimitOptionsToCategory(limited);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setLimitOptionsToCategory(limited);
    		}
		} else if (optionName.equals("Next Card After Wrong")) {
			boolean forcedAnswer = selected.equals("On");
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setNextCardAfterWrong(forcedAnswer);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setNextCardAfterWrong(forcedAnswer);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setNextCardAfterWrong(forcedAnswer);
    		}			
		} else if (optionName.equals("Ignore Custom Choices")) {
			boolean useExternalChoices = selected.equals("On");
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setIgnoreCustomChoices(useExternalChoices);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setIgnoreCustomChoices(useExternalChoices);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setIgnoreCustomChoices(useExternalChoices);
    		}
		} else if (optionName.equals("Custom in Order")) {
			boolean customInOrder = selected.equals("On");
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setCustomInOrder(customInOrder);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setCustomInOrder(customInOrder);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setCustomInOrder(customInOrder);
    		}						
		} else if (optionName.equals("MC Show Detail After")) {
			// "Wrong" gives 1, "Correct/Wrong" 2 and "Correct" 3; any other label stays 0.
			int showDetail= 0;
			if (selected.equals("Correct/Wrong")) {
				showDetail = 2;
			} else if (selected.equals("Correct")) {
				showDetail= 3;
			} else if (selected.equals("Wrong")) {
				showDetail= 1;
			} 
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setMcShowDetailAfter(showDetail);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setMcShowDetailAfter(showDetail);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setMcShowDetailAfter(showDetail);
    		}
		} else if (optionName.equals("MC Question Height")) {
			// "Default" stores 0. A leading plus sign is removed before parsing, so "+20" stores
			// 20; other text, such as a negative value, goes to parseInt unchanged.
			int incr = 0;
			if (selected.equals("Default")) {
				incr = 0;
			} else {
				if (selected.startsWith("+")) {
					selected = selected.substring("+".length());
				}
				incr = settings.parseInt(selected);
			}
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setMcQuestionHeight(incr);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setMcQuestionHeight(incr);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setMcQuestionHeight(incr);
    		}
		} else if (optionName.equals("MC Play Answer")) {
			// The arrow labels name a side order: "1 → 2" gives 1, "2 → 1" gives 2, plain "On"
			// gives 3, and anything else 0.
			int shouldPlay = 0;
			if (selected.equals("1 \u2192 2")) {
				shouldPlay = 1;
			} else if (selected.equals("2 \u2192 1")) {
				shouldPlay = 2;
			} else if (selected.equals("On")) {
				shouldPlay = 3;
			}
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setMcPlayAnswer(shouldPlay);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setMcPlayAnswer(shouldPlay);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setMcPlayAnswer(shouldPlay);
    		}
		} else if (optionName.equals("Spelling")) {
			boolean spellingOn = selected.equals("On");
			
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setSpelling(spellingOn);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setSpelling(spellingOn);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setSpelling(spellingOn);
    		}
		} else if (optionName.equals("Spell Case Sensitive")) {
			boolean caseSensitive = selected.equals("On");
			
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setSpellCaseSensitive(caseSensitive);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setSpellCaseSensitive(caseSensitive);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setSpellCaseSensitive(caseSensitive);
    		}
		} else if (optionName.equals("Spell Ignore Punctuation")) {
			boolean ignorePunctuation = selected.equals("On");			
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setSpellIgnorePunctuation(ignorePunctuation);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setSpellIgnorePunctuation(ignorePunctuation);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setSpellIgnorePunctuation(ignorePunctuation);
    		}
		} else if (optionName.equals("Spell Ignore Diacritics")) {
			boolean expect = selected.equals("On");			
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setSpellIgnoreDiacritics(expect);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setSpellIgnoreDiacritics(expect);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setSpellIgnoreDiacritics(expect);
    		}
		} else if (optionName.equals("Spell Show Char Count")) {
			boolean charCount = selected.equals("On");			
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setSpellShowCharCount(charCount);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setSpellShowCharCount(charCount);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setSpellShowCharCount(charCount);
    		}
		} else if (optionName.equals("Spell Clear Answer After Wrong")) {
			// The label and the stored flag are opposites. "On" means clear the answer, so
			// keep-answer is stored as false; any other selection stores true.
			boolean reenter = selected.equals("On");			
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setSpellKeepAnswerAfterWrong(!reenter);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setSpellKeepAnswerAfterWrong(!reenter);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setSpellKeepAnswerAfterWrong(!reenter);
    		}
		} else if (optionName.equals("Spell Play Answer")) {
			// Stored as an int although only 0 and 1 are produced here: "On" gives 1, everything
			// else 0.
			boolean on = selected.equals("On");
			int shouldPlay = 0;
			if (on) {
				shouldPlay = 1;
			} 
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setSpellPlayAnswer(shouldPlay);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setSpellPlayAnswer(shouldPlay);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setSpellPlayAnswer(shouldPlay);
    		}
		} else if (optionName.equals("Spell Show Detail After")) {
			// Uses the same label-to-code mapping as "MC Show Detail After". If the labels change,
			// both branches must be changed together.
			int showDetail= 0;
			if (selected.equals("Correct/Wrong")) {
				showDetail = 2;
			} else if (selected.equals("Correct")) {
				showDetail= 3;
			} else if (selected.equals("Wrong")) {
				showDetail= 1;
			} 
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setSpellShowDetailAfter(showDetail);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setSpellShowDetailAfter(showDetail);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setSpellShowDetailAfter(showDetail);
    		}
		} else if (optionName.equals("Spell Multiple Correct")) {
			boolean expect = selected.equals("On");			
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setSpellMultipleCorrect(expect);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setSpellMultipleCorrect(expect);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setSpellMultipleCorrect(expect);
    		}
		} else if (optionName.equals("Spell Answer Text")) {
			// "Side 1" stores 1, and every other label stores 0.
			boolean side = selected.equals("Side 1");			
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setSpellAnswerText(side ? 1 : 0);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setSpellAnswerText(side ? 1 : 0);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setSpellAnswerText(side ? 1 : 0);
    		}
		} else if (optionName.equals("Alarm")) {
			boolean alarmOn = selected.equals("On");
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setAlarm(alarmOn);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setAlarm(alarmOn);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setAlarm(alarmOn);
    		}
		} else if (optionName.equals("Alarm Show Bar")) {
			boolean show = selected.equals("On");
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setAlarmShowBar(show);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setAlarmShowBar(show);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setAlarmShowBar(show);
    		}
		} else if (optionName.equals("Alarm Vibrate")) {
			boolean vibrate = selected.equals("On");
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setAlarmVibrate(vibrate);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setAlarmVibrate(vibrate);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setAlarmVibrate(vibrate);
    		}
		} else if (optionName.equals("Alarm Force Wrong")) {
			boolean wrong = selected.equals("On");
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setAlarmForceWrong(wrong);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setAlarmForceWrong(wrong);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setAlarmForceWrong(wrong);
    		}
		} else if (optionName.equals("Alarm Delay")) {
			// A decimal comma is turned into a point so that a localized "1,5" parses as 1.5. The
			// same normalization comes before every float option below.
			if (selected != null) {
				selected = selected.replace(",", ".");
			}
			float delay = settings.parseFloat(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setAlarmDelay(delay);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setAlarmDelay(delay);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setAlarmDelay(delay);
    		}
		} else if (optionName.equals("Timer Wait for Sound 1")) {
			boolean on = selected.equals("On");	
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setTimerWaitForSound1(on);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setTimerWaitForSound1(on);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setTimerWaitForSound1(on);
    		}
		} else if (optionName.equals("Timer Wait for Sound 2")) {
			boolean on = selected.equals("On");	
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setTimerWaitForSound2(on);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setTimerWaitForSound2(on);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setTimerWaitForSound2(on);
    		}
		} else if (optionName.equals("Timer Hide Question 1")) {
			if (selected != null) {
				selected = selected.replace(",", ".");
			}
			float float1 = settings.parseFloat(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setTimerHideQuestion1(float1);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setTimerHideQuestion1(float1);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setTimerHideQuestion1(float1);
    		}
		} else if (optionName.equals("Timer Hide Question 2")) {
			if (selected != null) {
				selected = selected.replace(",", ".");
			}
			float float1 = settings.parseFloat(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setTimerHideQuestion2(float1);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setTimerHideQuestion2(float1);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setTimerHideQuestion2(float1);
    		}
		} else if (optionName.equals("Timer MC Hide Answers 1")) {
			if (selected != null) {
				selected = selected.replace(",", ".");
			}
			float float1 = settings.parseFloat(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setTimerMcHideAnswers1(float1);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setTimerMcHideAnswers1(float1);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setTimerMcHideAnswers1(float1);
    		}
		} else if (optionName.equals("Timer MC Hide Answers 2")) {
			if (selected != null) {
				selected = selected.replace(",", ".");
			}
			float float1 = settings.parseFloat(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setTimerMcHideAnswers2(float1);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setTimerMcHideAnswers2(float1);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setTimerMcHideAnswers2(float1);
    		}
		} else if (optionName.equals("Quiz")) {
			boolean quizOn = selected.equals("On");
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setQuiz(quizOn);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setQuiz(quizOn);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setQuiz(quizOn);
    		}
		} else if (optionName.equals("Quiz Card Count")) {
			int count = settings.parseInt(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setQuizCardCount(count);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setQuizCardCount(count);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setQuizCardCount(count);
    		}
		} else if (optionName.equals("Quiz Time Limit")) {
			int time = settings.parseInt(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setQuizTimeLimit(time);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setQuizTimeLimit(time);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setQuizTimeLimit(time);
    		}
		} else if (optionName.equals("Quiz Pause")) {
			// Inverted: the label says whether pause is offered, while the stored flag hides it,
			// so "On" stores false and any other label stores true.
			boolean hidePause = !selected.equals("On");
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setQuizHidePause(hidePause);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setQuizHidePause(hidePause);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setQuizHidePause(hidePause);
    		}
		} else if (optionName.equals("Quiz Feedback")) {
			// Inverted like Quiz Pause: "On" stores false for hide-feedback, and any other choice
			// stores true.
			boolean showFeedback = !selected.equals("On");
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setQuizHideFeedback(showFeedback);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setQuizHideFeedback(showFeedback);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setQuizHideFeedback(showFeedback);
    		}
		} else if (optionName.equals("Game Speed")) {
			if (selected != null) {
				selected = selected.replace(",", ".");
			}
			float float1 = settings.parseFloat(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setGameSpeed(float1);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setGameSpeed(float1);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setGameSpeed(float1);
    		}
		} else if (optionName.startsWith("Font Size ")) {
			// "Small" gives 1, "Large" 2, "x-Large" 3 and "Giant" 4; any other label stays 0.
			int size = 0;
			if (selected.equals("Small")) {
				size = 1;
			} else if (selected.equals("Large")) {
				size = 2;
			} else if (selected.equals("x-Large")) {
				size = 3;
			} else if (selected.equals("Giant")) {
				size = 4;
			}
			// Only the final character of the option name is parsed as the 1-based side number, so
			// "Font Size 2" writes index 1. Side numbers in these option names must therefore stay
			// single-digit.
			int num = settings.parseInt(optionName.substring(optionName.length() - 1));
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setFontSize(num - 1, size);
				}
			} else if (fallbackDeck != null) {
				fallbackDeck.getOptions().setFontSize(num - 1, size);
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setFontSize(num - 1, size);
    		}
		} else if (optionName.startsWith("Font Name ")) {
			// "Standard" is stored as null instead of as its label. setFontName takes the name
			// before the side index, the reverse of the argument order of setFontSize.
			String name = selected;
			if (selected.equals("Standard")) {
				name = null;
			}
			int num = settings.parseInt(optionName.substring(optionName.length() - 1));
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setFontName(name, num - 1);
				}
			} else if (fallbackDeck != null) {
				fallbackDeck.getOptions().setFontName(name, num - 1);
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setFontName(name, num - 1);
    		}
		} else if (optionName.startsWith("Text Align ")) {
			// "Left" gives 1, "Center" 2 and "Right" 3; any other label stays 0.
			int align = 0;
			if (selected.equals("Left")) {
				align = 1;
			} else if (selected.equals("Center")) {
				align = 2;
			} else if (selected.equals("Right")) {
				align = 3;
			}
			int num = settings.parseInt(optionName.substring(optionName.length() - 1));
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setTextAlign(num - 1, align);
				}
			} else if (fallbackDeck != null) {
				fallbackDeck.getOptions().setTextAlign(num - 1, align);
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setTextAlign(num - 1, align);
    		}
		} else if (optionName.equals("Text Vertical Align")) {	
			// Only "Top" sets top alignment; every other label stores false.
			boolean topAlign = selected.equals("Top");
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setTextVerticalAlignTop(topAlign);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setTextVerticalAlignTop(topAlign);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setTextVerticalAlignTop(topAlign);
    		}
			
		} else if (optionName.equals("Target Streak")) {
			int target = settings.parseInt(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setTargetStreak(target);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setTargetStreak(target);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setTargetStreak(target);
    		}
		} else if (optionName.equals("Reduce Streak")) {
			// "to Zero" stores 15, not 0. Other labels have their "to " prefix removed and the
			// rest parsed, so "to 3" stores 3.
			int reduce = 15;
			if (selected.equals("to Zero")) {
				reduce = 15;
			} else {
				reduce = settings.parseInt(selected.substring("to ".length()));
			}
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setReduceStreak(reduce);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setReduceStreak(reduce);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setReduceStreak(reduce);
    		}
		} else if (optionName.equals("Remove After Reach Goal")) {
			boolean deleteCard = selected.equals("Yes");
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setRemoveAfterReachGoal(deleteCard);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setRemoveAfterReachGoal(deleteCard);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setRemoveAfterReachGoal(deleteCard);
    		}
		} else if (optionName.equals("Goal Max Cards in Round")) {
			int total = settings.parseInt(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setGoalMaxCardsInRound(total);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setGoalMaxCardsInRound(total);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setGoalMaxCardsInRound(total);
    		}
		} else if (optionName.equals("Goal Min Cards in Set")) {
			// "All" stores 0; any other label is parsed as the count.
			int split = 0;
			if (selected.equals("All")) {
				split = 0;
			} else {
				split = settings.parseInt(selected);
			}
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setGoalMinCardsInSet(split);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setGoalMinCardsInSet(split);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setGoalMinCardsInSet(split);
    		}
		} else if (optionName.equals("Goal New Cards Shown")) {
			// "In Order" stores random as false; any other label stores true.
			boolean orderShown = selected.equals("In Order");
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setGoalNewCardsRandom(!orderShown);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setGoalNewCardsRandom(!orderShown);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setGoalNewCardsRandom(!orderShown);
    		}
		} else if (optionName.equals("Flash Goal Bars")) {
			// Starts at 2, so any label other than "on Left" (0) and "on Right" (1) stores 2.
			int showBars = 2;
			if (selected.equals("on Left")) {
				showBars = 0;
			} else if (selected.equals("on Right")) {
				showBars = 1;
			}
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setFlashGoalBars(showBars);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setFlashGoalBars(showBars);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setFlashGoalBars(showBars);
    		}
		} else if (optionName.equals("Goal Show Intro")) {
			boolean show = selected.equals("Yes");
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setGoalShowIntro(show);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setGoalShowIntro(show);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setGoalShowIntro(show);
    		}
		} else if (optionName.equals("Cards Become New")) {
			// "In Order" gives 1, "Random" 2, and any other label 0.
			int interpretHour = 0;
			if (selected.equals("In Order")) {
				interpretHour = 1;
			} else if (selected.equals("Random")) {
				interpretHour = 2;
			} 
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setCardsBecomeNew(interpretHour);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setCardsBecomeNew(interpretHour);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setCardsBecomeNew(interpretHour);
    		}
			// This reset touches only the fallback deck's cards, even when the setting was written
			// to all decks. It is skipped when no deck is in scope, and it runs on every call for
			// this option, not only when the value changed.
			if (fallbackDeck != null) {
				// reset the last answer of every side that is still new
				ArrayList cards = fallbackDeck.getCards();
				for (int i = 0; i < cards.size(); i++) {
					Card card = (Card) cards.get(i);
					// Each card is treated as having four sides, indices 0 to 3. getStatus takes
					// the side index as its argument, and setLastAnswer takes it as its second
					// argument.
					for (int j = 0; j < 4; j++) {
						if (card.getStatus(j) == 1) {
							card.setLastAnswer(0, j);
						}
					}
				}
				// Called once, after all cards are updated, rather than once per card.
				fallbackDeck.onCardsChanged();
			}
		} else if (optionName.equals("Due Cards Priority")) {
			int priority= 0;
			if (selected.equals("Oldest Due")) {
				priority = 1;
			} else if (selected.equals("High Interval")) {
				priority = 2;
			} else if (selected.equals("Random")) {
				priority = 3;
			} 
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setDueCardsPriority(priority);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setDueCardsPriority(priority);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setDueCardsPriority(priority);
    		}
		} else if (optionName.equals("Late Review Adjustment")) {
			boolean reduce = selected.equals("Yes");
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setLateReviewAdjustment(reduce);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setLateReviewAdjustment(reduce);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setLateReviewAdjustment(reduce);
    		}
		} else if (optionName.equals("Max New Cards")) {
			int max = settings.parseInt(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setMaxNewCards(max);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setMaxNewCards(max);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setMaxNewCards(max);
    		}
		} else if (optionName.equals("New to Active After")) {
			// Only the first character of the label is parsed, so a selection starting with "3"
			// stores 3. Labels for this option must begin with a single digit.
			int pos = settings.parseInt(selected.substring(0, 1));
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setNewToActiveAfter(pos);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setNewToActiveAfter(pos);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setNewToActiveAfter(pos);
    		}
		} else if (optionName.equals("Max Cards in Round")) {
			int max = settings.parseInt(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setMaxCardsInRound(max);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setMaxCardsInRound(max);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setMaxCardsInRound(max);
    		}
		} else if (optionName.equals("SR Repeat Missed")) {
			// "2 minutes" gives 1, "15 minutes" 2, "1 hour" 3, "8 hours" 4 and "Off" 7; other
			// labels leave 0. An item reaches this branch once card order relabelling has renamed
			// it to "SR Repeat Missed".
			int interval = 0;
			if (selected.equals("2 minutes")) {
				interval = 1;
			} else if (selected.equals("15 minutes")) {
				interval = 2;
			} else if (selected.equals("1 hour")) {
				interval = 3;
			} else if (selected.equals("8 hours")) {
				interval = 4;
			} else if (selected.equals("Off")) {
				interval = 7; 
			} // else default
			
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setSrRepeatMissed(interval);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setSrRepeatMissed(interval);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setSrRepeatMissed(interval);
    		}
		} else if (optionName.equals("Postpone Due Until")) {
			// "Noon" stores 12 and "Midnight" 24. Labels ending in "am" take their first two
			// characters, so "10am" stores 10. Every remaining label is treated as pm and adds 12
			// to its first character, so "3pm" stores 15.
			int hour = 0; // off
			if (selected.equals("Off")) {
				hour = 0;
			} else if (selected.equals("Noon")) {
				hour = 12;
			} else if (selected.equals("Midnight")) {
				hour = 24;
			} else if (selected.endsWith("am")) {
				hour = settings.parseInt(selected.substring(0, 2));
			} else { // pm
				hour = 12 + settings.parseInt(selected.substring(0, 1));
			}
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setPostponeDueUntil(hour);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setPostponeDueUntil(hour);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setPostponeDueUntil(hour);
    		}
		} else if (optionName.equals("First Interval After Correct")) {
			int interval = settings.parseInt(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setFirstIntervalAfterCorrect(interval);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setFirstIntervalAfterCorrect(interval);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setFirstIntervalAfterCorrect(interval);
    		}
		} else if (optionName.equals("First Interval After Strong")) {
			int interval = settings.parseInt(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setFirstIntervalAfterStrong(interval);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setFirstIntervalAfterStrong(interval);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setFirstIntervalAfterStrong(interval);
    		}
		} else if (optionName.equals("Minimum Interval")) {
			int interval = settings.parseInt(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setMinimumInterval(interval);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setMinimumInterval(interval);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setMinimumInterval(interval);
    		}
		} else if (optionName.equals("Maximum Interval") || optionName.equals("Maximum Interval *")) {
			int interval = settings.parseInt(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setMaximumInterval(interval);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setMaximumInterval(interval);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setMaximumInterval(interval);
    		}
			if (optionName.endsWith("*")) {
				ArrayList relatedChildren = new ArrayList();
				// In all-decks mode, decks of type 7 are left out. For a single fallback deck of
				// type 7, its parent deck is used instead.
				if (allDecks) {
					for (int i = 0; i < decks2.size(); i++) {
						Deck deck = (Deck) decks2.get(i);
						if (deck.getType() != 7) {
							relatedChildren.add(deck);
						}
					}
				} else {
					if (fallbackDeck != null) {
						Deck theDeck = fallbackDeck;
						if (fallbackDeck.getType() == 7) {
							theDeck = fallbackDeck.getParentDeck();
						}
						relatedChildren.add(theDeck);
					}	
				}
				for (int i2 = 0; i2 < relatedChildren.size(); i2++) {
					Deck firstDeck = (Deck) relatedChildren.get(i2);
					firstDeck.refresh();
					ArrayList children = firstDeck.getChildDecks();
					// For each child deck, the parent first attaches it. The child's options then
					// give the row that belongs to the parent within each card's per-row arrays,
					// and capping runs over the parent's cards at that row.
					for (int j = 0; j < children.size(); j++) {
						Deck curDeck = (Deck) children.get(j);
						firstDeck.attachDatabase(curDeck, true);
						int row = curDeck.getOptions().getRowFor(firstDeck);
						ArrayList cards = firstDeck.getCards();
						// cap the interval (in hours) of each scheduled, not yet answered card
						for (int k = 0; k < cards.size(); k++) {
							final Card card = (Card) cards.get(k);
							// The answered flag for the row is set before the check and left set
							// afterwards. A card visited again for the same row, for example
							// through another child mapping to that row, is therefore skipped.
							if (card.isScheduled() && !card.getAnswered()[row]) {
								card.getAnswered()[row] = true;
								int ivl = card.getInterval(row);
								// The selection is in days while intervals are in hours. With "30"
								// selected the cap is 720, so an interval of 1000 becomes 720 and
								// one of 500 is left unchanged.
								int maxInterval = interval * 24;
								if (ivl > maxInterval) {
									card.setInterval(maxInterval, row);
								}
							}
						}
					}
				}
			}				
		} else if (optionName.equals("Target Interval")) {
			int interval = settings.parseInt(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setTargetInterval(interval);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setTargetInterval(interval);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setTargetInterval(interval);
    		}
		} else if (optionName.equals("Max Interval After Wrong")) {
			int interval = settings.parseInt(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setMaxIntervalAfterWrong(interval);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setMaxIntervalAfterWrong(interval);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setMaxIntervalAfterWrong(interval);
    		}
		} else if (optionName.equals("Wrong Interval Factor")) {
			if (selected != null) {
				selected = selected.replace(",", ".");
			}
			float float1 = settings.parseFloat(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setWrongIntervalFactor(float1);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setWrongIntervalFactor(float1);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setWrongIntervalFactor(float1);
    		}
		} else if (optionName.equals("Correct Interval Factor")) {
			if (selected != null) {
				selected = selected.replace(",", ".");
			}
			float float1 = settings.parseFloat(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setCorrectIntervalFactor(float1);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setCorrectIntervalFactor(float1);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setCorrectIntervalFactor(float1);
    		}
		} else if (optionName.equals("Strong Interval Factor")) {
			if (selected != null) {
				selected = selected.replace(",", ".");
			}
			float float1 = settings.parseFloat(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setStrongIntervalFactor(float1);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setStrongIntervalFactor(float1);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setStrongIntervalFactor(float1);
    		}
		} else if (optionName.equals("Early Correct Factor")) {
			if (selected != null) {
				selected = selected.replace(",", ".");
			}
			float float1 = settings.parseFloat(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setEarlyCorrectFactor(float1);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setEarlyCorrectFactor(float1);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setEarlyCorrectFactor(float1);
    		}
		} else if (optionName.startsWith("Play Count ")) {
			// The name ends in the 1-based side digit. For example, "Play Count 2" with "3"
			// selected writes 3 at index 1.
			int side = settings.parseInt(optionName.substring(optionName.length() - 1));
			int times = settings.parseInt(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setPlayCount(side - 1, times);
				}
			} else if (fallbackDeck != null) {
				fallbackDeck.getOptions().setPlayCount(side - 1, times);
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setPlayCount(side-1, times);
    		}
		} else if (optionName.startsWith("Play Delay ")) {
			// Parsed the same way as Play Count: the last character of the name is the side, and
			// the selection is a whole number.
			int side = settings.parseInt(optionName.substring(optionName.length() - 1));
			int times = settings.parseInt(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setPlayDelay(side - 1, times);
				}
			} else if (fallbackDeck != null) {
				fallbackDeck.getOptions().setPlayDelay(side - 1, times);
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setPlayDelay(side - 1, times);
    		}
		} else if (optionName.startsWith("Volume ")) {
			// The side comes from the last character of the name; the selection is parsed as a
			// whole percentage.
			int side = settings.parseInt(optionName.substring(optionName.length() - 1));
			int percent = settings.parseInt(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setVolume(side - 1, percent);
				}
			} else if (fallbackDeck != null) {
				fallbackDeck.getOptions().setVolume(side - 1, percent);
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setVolume(side - 1, percent);
    		}
		} else if (optionName.equals("Sound Auto Play")) {
			boolean autoPlay = selected.equals("On");
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setSoundAutoPlay(autoPlay);
				}
			} else if (fallbackDeck != null) {
				fallbackDeck.getOptions().setSoundAutoPlay(autoPlay);
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setSoundAutoPlay(autoPlay);
    		}
		} else if (optionName.equals("Sound Allow Pause")) {
			boolean pause = selected.equals("On");
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setSoundAllowPause(pause);
				}
			} else if (fallbackDeck != null) {
				fallbackDeck.getOptions().setSoundAllowPause(pause);
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setSoundAllowPause(pause);
    		}
		} else if (optionName.startsWith("Slideshow Delay ")) {
			// After comma normalization, a selection below 1, such as "0.5", stores 50. Otherwise
			// the text is parsed as an int, so "3" stores 3; the float parse only chooses between
			// these two cases.
			int side = settings.parseInt(optionName.substring(optionName.length() - 1));
			if (selected != null) {
				selected = selected.replace(",", ".");
			}
			int float1;
			if (settings.parseFloat(selected) < 1) {
				float1 = 50;
			} else {
				float1 = settings.parseInt(selected);
			}
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setSlideshowDelay(side - 1, float1);
				}
			} else if (fallbackDeck != null) {
				fallbackDeck.getOptions().setSlideshowDelay(side - 1, float1);
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setSlideshowDelay(side - 1, float1);
    		}
			// Runs after the per-side write. When side 1 was chosen, both side indices end up with
			// the same delay; when side 2 was chosen, index 1 is written twice with the same
			// value.
			if (mirrorSlideshowDelay) { // also apply the delay to side 2
				if (allDecks) {
					for (int i = 0; i < decks2.size(); i++) {
						Deck deck = (Deck) decks2.get(i);
						deck.getOptions().setSlideshowDelay(1, float1);
					}				
				} else if (fallbackDeck != null) {
					fallbackDeck.getOptions().setSlideshowDelay(1, float1);
				}
				if (allDecks || fallbackDeck == null) {
					getDeckDatabase().getGlobalOptions().setSlideshowDelay(1, float1);
	    		}
			}
		} else if (optionName.startsWith("Slide Delay After Sound Sec ")) {
			// Unlike the slideshow delay, the selection here is parsed directly as an int, with no
			// comma handling.
			int side = settings.parseInt(optionName.substring(optionName.length() - 1));
			int float1 = settings.parseInt(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setSlideDelayAfterSoundSec(side - 1, float1);
				}
			} else if (fallbackDeck != null) {
				fallbackDeck.getOptions().setSlideDelayAfterSoundSec(side - 1, float1);
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setSlideDelayAfterSoundSec(side-1, float1);
    		}
		} else if (optionName.startsWith("Slide Delay After Sound Perc ")) {
			// Same shape as the seconds variant: the side comes from the last character of the
			// name, and the selection is parsed as an int.
			int side = settings.parseInt(optionName.substring(optionName.length() - 1));
			int float1 = settings.parseInt(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setSlideDelayAfterSoundPerc(side - 1, float1);
				}
			} else if (fallbackDeck != null) {
				fallbackDeck.getOptions().setSlideDelayAfterSoundPerc(side - 1, float1);
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setSlideDelayAfterSoundPerc(side-1, float1);
    		}
		} else if (optionName.equals("Card Theme")) {
			// The parsed theme number is stored unchanged. Under the mode flags, the deck list for
			// this option was collected with checkIfType2 set.
			int theme = settings.parseInt(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setCardTheme(theme);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setCardTheme(theme);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setCardTheme(theme);
    		}
		} else if (optionName.equals("Show Footer")) {
			// "Deck Name" gives 1, "Source Deck Name" 2, "Category 1" 3 and "Category 2" 4; any
			// other label stays 0.
			int footer = 0;
			if (selected.equals("Deck Name")) {
				footer = 1;
			} else if (selected.equals("Source Deck Name")) {
				footer = 2;
			} else if (selected.equals("Category 1")) {
				footer = 3;
			} else if (selected.equals("Category 2")) {
				footer = 4;
			}
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setShowFooter(footer);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setShowFooter(footer);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setShowFooter(footer);
    		}
		} else if (optionName.equals("Confirmation Play")) {
			// "Always" gives 1, "If Auto Play" 2, and any other label 0.
			int alwaysPlay = 0;
			if (selected.equals("Always")) {
				alwaysPlay = 1;
			} else if (selected.equals("If Auto Play")) {
				alwaysPlay = 2; 
			}
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setConfirmationPlay(alwaysPlay);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setConfirmationPlay(alwaysPlay);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setConfirmationPlay(alwaysPlay);
    		}
		} else if (optionName.equals("Confirmation Theme")) {
			String theme = selected;
			// Under useJapaneseTheme the label "Japan" is stored as an empty string; otherwise
			// "Guitar" is. Every other theme is stored under its label as shown.
			if (useJapaneseTheme) {
				if (selected.equals("Japan")) {
					theme = "";
				}
			} else {
				if (selected.equals("Guitar")) {
					theme = "";
				}
			}
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setConfirmationTheme(theme);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setConfirmationTheme(theme);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setConfirmationTheme(theme);
    		}
		} else if (optionName.equals("Confirmation Volume")) {
			// The last character is dropped before parsing, so "80%" stores 80. Every label for
			// this option must end in exactly one suffix character.
			int percent = settings.parseInt(selected.substring(0, selected.length()-1));
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setConfirmationVolume(percent);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setConfirmationVolume(percent);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setConfirmationVolume(percent);
    		}
		} else if (optionName.equals("TTS Alternate Text")) {
			// "Inside [ ]" gives 1, "Inside { }" gives 2, and any other label 0.
			int brackets = 0;
			if (selected.equals("Inside [ ]")) {
				brackets = 1;
			} else if (selected.equals("Inside { }")) {
				brackets = 2;
			}
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setTtsAlternateText(brackets);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setTtsAlternateText(brackets);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setTtsAlternateText(brackets);
    		}
		} else if (optionName.equals("TTS Ignore Text in Paren")) {
			// Only "Yes" turns this on; any other label stores false.
			boolean ignore = selected.equals("Yes");
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setTtsIgnoreTextInParen(ignore);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setTtsIgnoreTextInParen(ignore);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setTtsIgnoreTextInParen(ignore);
    		}
		} else if (optionName.equals("TTS Pause TwoSpace")) {
			// Pause lengths are floats and use the same comma normalization as the other float
			// options.
			if (selected != null) {
				selected = selected.replace(",", ".");
			}
			float float1 = settings.parseFloat(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setTtsPauseTwoSpace(float1);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setTtsPauseTwoSpace(float1);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setTtsPauseTwoSpace(float1);
    		}
		} else if (optionName.equals("TTS Pause Period")) {
			if (selected != null) {
				selected = selected.replace(",", ".");
			}
			float float1 = settings.parseFloat(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setTtsPausePeriod(float1);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setTtsPausePeriod(float1);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setTtsPausePeriod(float1);
    		}
		} else if (optionName.equals("TTS Pause Newline")) {
			if (selected != null) {
				selected = selected.replace(",", ".");
			}
			float float1 = settings.parseFloat(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setTtsPauseNewline(float1);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setTtsPauseNewline(float1);
				}	
			}
			if (allDecks || fallbackDeck == null) {
				getDeckDatabase().getGlobalOptions().setTtsPauseNewline(float1);
    		}	
		} else if (optionName.equals("TTS Speed")) {
			// A leading plus sign is removed so "+5" stores 5. The speed is written at index 0
			// only.
			if (selected.startsWith("+")) {
				selected = selected.substring("+".length());
			}
			int speed = settings.parseInt(selected);
			if (allDecks) {
				for (int i = 0; i < decks2.size(); i++) {
					Deck deck = (Deck) decks2.get(i);
					deck.getOptions().setTtsSpeed(0, speed);
				}
			} else {
				if (fallbackDeck != null) {
					fallbackDeck.getOptions().setTtsSpeed(0, speed);
				}	
			}
		}
	} // end method

    /**
     * Returns the dbCopied flag as the modified state.
     */
    public boolean isModified() {
    	return dbCopied;
    }	
	
}
