/*
 * Loads the word dictionary into memory and picks mode-dependent forms of each word.
 * loadDictEntries works like the character loader: it copies a bundled asset to the base path if
 * the data file is missing, then reads it as UTF-8. It builds one DictEntry per line from sixteen
 * tab-terminated fields plus a final frequency value. Field order matters because the reading
 * columns fall back on the word columns parsed before them. selectCharacter and selectWord consult
 * the current deck database mode on each call.
 */
package app.dictionary;

import android.util.Log;

import app.settings.AppContext;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class DictEntry
{
  private static AppContext context = AppContext.getInstance();
  public int entryId;
  public String character, optionalCharacter;
  public String word, optionalWord, gloss;
  public short rankA, rankB, rankC, rankD;
  public String tag, extraTag;
  public String[] wordReadings, optionalWordReadings, exampleReadings;
  public int frequency, frequencyAlt;
  public short weightA, weightB;

  public static void loadDictEntries(ArrayList dictEntries)
  {
    // Clearing first means a reload replaces the earlier entries rather than adding to them.
    dictEntries.clear();
    long t1 = System.currentTimeMillis();
    Log.v("ept", "loading dict file");
    String fileName = context.settings.getBasePath() + "Dict/AiDict.txt";
    String error;
    if (!context.helper.fileExists(fileName))
    {
      context.helper.makeDirectories(context.settings.getBasePath() + "Dict/");
      error = context.helper.copyFileOrAsset("Chinese/AiDict.txt",fileName,true);
      // A copy failure only raises an alert; reading still proceeds with whatever the file path
      // yields.
      if (error != null) 
        context.helper.showAlert(null, "Dictionary file could not be copied:\n" + error, 1, null);
    }
    byte[] buffer = context.helper.readFileBytes(fileName);
    ByteArrayInputStream stream;
    BufferedReader reader = null;
    String line;
    DictEntry entry;
    String s1;
    int p1, p2, counter, fc;
    try
    {
      stream = new ByteArrayInputStream(buffer);
      reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
      counter = 1;
      while ((line = reader.readLine())!=null)
      {
        entry = new DictEntry();
        p1 = 0; fc = 0;
        do
        {
          // The loop stops after 16 fields, or earlier if a line runs out of tabs, leaving the
          // later fields at their defaults.
          p2 = line.indexOf("\t",p1);
          if (p2==-1) break;
          String field = line.substring(p1,p2);
          if (fc==0)
          {
            entry.entryId = context.helper.parseIntSafe(field);
            // Alerts when the id differs from the 1-based line count, but the entry is still kept.
            if (entry.entryId != counter) context.helper.showAlert(null, "Dict dictionary: entryId != counter", 1, null);
          }
          else if (fc==1) entry.character = field;
          else if (fc==2)
          {
            if (field.length()!=0) entry.optionalCharacter = field;
          }
          else if (fc==3) entry.word = field;
          else if (fc==4)
          {
            if (field.length()!=0) entry.optionalWord = field;
          }
          else if (fc==5) entry.gloss = field;
          else if (fc==6)
          {
            entry.rankA = field.length()==0 ? (short)0 : context.helper.parseShort(field);
          }
          else if (fc==7)
          {
            entry.rankB = field.length()==0 ? (short)0 : context.helper.parseShort(field);
          }
          else if (fc==8)
          {
            entry.rankC = field.length()==0 ? (short)0 : context.helper.parseShort(field);
          }
          else if (fc==9)
          {
            entry.rankD = field.length()==0 ? (short)0 : context.helper.parseShort(field);
          }
          else if (fc==10)
          {
            if (field.length()!=0) entry.tag = field;
          }
          else if (fc==11)
          {
            if (field.length()!=0) entry.extraTag = field;
          }
          else if (fc==12)
          {
            // An empty reading column falls back to the word itself, so word "X" with no readings
            // gives wordReadings {"X"}.
            if (field.length()==0) field = entry.word;
            entry.wordReadings = field.split(" ",-1);
          }
          else if (fc==13)
          {
            // Optional readings exist only alongside an optional word, which field 4 has already
            // set. An empty column here again falls back to that word.
            if (entry.optionalWord!=null)
            {
              if (field.length()==0) field = entry.optionalWord;
              entry.optionalWordReadings = field.split(" ",-1);
            }
          }
          else if (fc==14)
          {
            // Example readings stay null when the column is empty; the -1 limit keeps trailing
            // empty items.
            if (field.length()!=0) entry.exampleReadings = field.split(" ",-1);
          }
          else if (fc==15) entry.frequency = context.helper.parseIntSafe(field);
          p1 = p2+1; fc++;
        }
        while (fc != 16);
        s1 = line.substring(p1);
        // Text after the sixteenth tab is the alternate frequency.
        entry.frequencyAlt = context.helper.parseIntSafe(s1);
        dictEntries.add(entry); counter++;
      }
    }
    catch (IOException ex) {}
    if (reader!=null) { try { reader.close(); } catch (IOException ex) {} }
    long t2 = System.currentTimeMillis();
    Log.v("ept", "count: "+dictEntries.size()+"  elapsed: "+(t2-t1));
  }

  // 最高の単語リスト順位, ランクがない言葉の場合は 99 になる
  public short lowestRank()
  {
    // Worked case: ranks A 0, B 30, C 12 and D 0 give v1 99, v2 30, v3 12 and v4 12, so the result
    // is 12. Any rank of 0 is skipped, and rankA above 98 is treated as 99.
    int v1 = (rankA!=0 && rankA<99) ? rankA : 99;
    int v2 = (rankB!=0 && rankB<v1) ? rankB : v1;
    int v3 = (rankC!=0 && rankC<v2) ? rankC : v2;
    int v4 = (rankD!=0 && rankD<v3) ? rankD : v3;
    return (short)v4;
  }

  // 繁体字モードで代替の文字があればそれを, そうでないなら通常の文字を返す
  public String selectCharacter()
  {
    // The mode is read on each call, so switching modes changes the result without reloading.
    boolean traditional = context.settings.getDeckDatabase().isTraditional();
    if (traditional && optionalCharacter!=null) return optionalCharacter;
    else return character;
  }

  // 簡体字モードで代替の語があればそれを, そうでないなら通常の語を返す
  public String selectWord()
  {
    boolean simplified = context.settings.getDeckDatabase().isSimplified();
    if (simplified && optionalWord!=null) return optionalWord;
    else return word;
  }
}
