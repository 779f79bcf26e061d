package app.model;

import app.util.BlobUtils;
import app.util.NameGenerator;
import app.deck.Card;
import app.deck.Card2;
import app.settings.AppHelper;

import java.util.Locale;

public class SpellStore {
    public boolean autoFormat;
    public int width;
    public int height;
    public boolean plainText;
    public boolean loop;

    private String name;
    private String description;
    private String notes;
    private String[] texts;
    private String[] imageUrls;
    private String[] audioUrls;
    private String[] captionsList;
    private String[] labels;
    private boolean[] enabled;
    private int[] types;
    private boolean[] flipped;
    private boolean[] visible;
    private int[] indexes;
    private int[] levels;
    private int[] orders;
    private int[] positions;
    private double[] durations;
    private double[] delays;
    private int[] starts;
    private int[] ends;
    private Card2.MediaRef[] imageRefs;
    private Card2.MediaRef[] audioRefs;

    private int version;

    public SpellStore() {
        texts = new String[9];
        imageUrls = new String[5];
        audioUrls = new String[5];
        captionsList = new String[4];
        labels = new String[4];
        enabled = new boolean[4];
        types = new int[4];
        flipped = new boolean[4];
        visible = new boolean[4];
        indexes = new int[4];
        levels = new int[4];
        orders = new int[4];
        positions = new int[4];
        durations = new double[4];
        delays = new double[4];
        starts = new int[4];
        ends = new int[4];
        imageRefs = new Card2.MediaRef[5];
        audioRefs = new Card2.MediaRef[5];
    }

    private String normalizeMediaUrl(String url, boolean imageUrl) {
        if (url != null && url.length() != 0 && url.startsWith("https://")) {
            String extension = AppHelper.getInstance().fileExtension(url).toLowerCase();
            if (imageUrl) {

                if (extension.equals("jpg") || extension.equals("jpeg") ||
                        extension.equals("png") || extension.equals("gif") ||
                        extension.equals("bmp") || extension.equals("tif")
                        || extension.equals("tiff") || AppHelper.getInstance().isVideoLink(url)) {
                    return url;
                }
            } else {
                if (extension.equals("mp3") || extension.equals("aac") || extension.equals("ac3") || extension.equals("mp4") ||
                        extension.equals("m4a") || extension.equals("aif") || extension.equals("aiff") || extension.equals("aifc")
                        || extension.equals("caf") || extension.equals("wav")) {
                    return url;
                }
            }
            BlobUtils.prepare();
            String suffix = NameGenerator.generate(10) + (imageUrl ? ".jpg" : ".mp3");
            if (!url.contains("?")) {
                url = String.format(Locale.US, "%s?/%s", url, suffix);
            } else {
                url = String.format(Locale.US, "%s&/%s", url, suffix);
            }
        }
        return url;
    }

    public void setPosition(int position, int card) {
        positions[card] = position;
    }

    public void setDuration(double duration, int card) {
        durations[card] = duration;
    }

    public void setCaption(String caption, int card) {
        if (caption != null) {
            caption = caption.trim().replace("|", "\n");
        }
        if (caption == null || caption.length() == 0) {
            caption = null;
        }
        captionsList[card] = caption;
    }

    public void setName(String name) {
        if (name != null) {
            name = name.replace("|", "\n").replace("\u000b", "\n");
        }
        if (name == null || name.length() == 0) {
            name = null;
        }
        this.name = name;
    }

    public void setImageUrl(String imageUrl, int card) {
        if (imageUrl != null) {
            imageUrl = imageUrl.trim();
        }
        if (imageUrl != null && imageUrl.startsWith("<")) {
            imageUrl = Card.stripMarkup(imageUrl, null);
        }
        imageUrl = normalizeMediaUrl(imageUrl, true);
        if (imageUrl == null || imageUrl.length() == 0) {
            imageUrl = null;
        }
        imageUrls[card] = imageUrl;
    }

    public void setImageRef(Card2.MediaRef imageRef, int card) {
        imageRefs[card] = imageRef;
    }

    public void setIndex(int index, int card) {
        indexes[card] = index;
    }

    public void setStart(int start, int card) {
        starts[card] = start;
    }

    public void setAudioRef(Card2.MediaRef audioRef, int card) {
        audioRefs[card] = audioRef;
    }

    public void setAudioUrl(String audioUrl, int card) {
        if (audioUrl != null) {
            audioUrl = audioUrl.trim();
        }
        if (audioUrl != null && audioUrl.startsWith("<")) {
            audioUrl = Card.stripMarkup(audioUrl, null);
        }
        audioUrl = normalizeMediaUrl(audioUrl, false);
        if (audioUrl == null || audioUrl.length() == 0) {
            audioUrl = null;
        }
        audioUrls[card] = audioUrl;
    }

    public void setType(int type, int card) {
        types[card] = type;
    }

    public void setTypeAndFlag(int type, int card) {
        boolean flipped = type > 2;
        if (type > 2) {
            type -= 3;
        }
        types[card] = type;
        this.flipped[card] = flipped;
    }

    public void setOrder(int order, int card) {
        orders[card] = order;
    }

    public void setText(String text, int card) {
        if (text != null) {
            text = text.trim();
            if (!plainText) {
                if (text.contains("<spell-x")) {
                    // extract tagged text
                    String[] parts = Card.splitByTag(text, "spell-x");
                    if (parts.length == 3) {
                        text = String.format(Locale.US, "%s<spell-x %s>%s", parts[0].replace("|", "\n"),
                        parts[1], parts[2].replace("|", "\n"));
                    }
                } else if (!plainText) {
                    text = text.replace("|", "\n");
                }
            }
            text = text.replace("\u000b", "\n");
        }
        if (text == null || text.length() == 0) {
            text = null;
        }
        texts[card] = text;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getStart(int card) {
        return starts[card];
    }

    public Card2.MediaRef getAudioRef(int card) {
        return audioRefs[card];
    }

    public String getAudioUrl(int card) {
        return audioUrls[card];
    }

    public int getType(int card) {
        return types[card];
    }

    public int getOrder(int card) {
        return orders[card];
    }

    public String getText(int card) {
        return texts[card];
    }

    public int getVersion() {
        return version;
    }

    public int getEnd(int card) {
        return ends[card];
    }

    public String getLabel(int card) {
        return labels[card];
    }

    public int getLevel(int card) {
        return levels[card];
    }

    public double getDelay(int card) {
        return delays[card];
    }

    public boolean isFlipped(int card) {
        return flipped[card];
    }

    public String getDescription() {
        return description;
    }

    public String getNotes() {
        return notes;
    }

    public boolean isVisible(int card) {
        return visible[card];
    }

    public boolean isEnabled(int card) {
        return enabled[card];
    }

    public int getPosition(int card) {
        return positions[card];
    }

    public double getDuration(int card) {
        return durations[card];
    }

    public String getCaption(int card) {
        return captionsList[card];
    }

    public String getName() {
        return name;
    }

    public String getImageUrl(int card) {
        return imageUrls[card];
    }

    public Card2.MediaRef getImageRef(int card) {
        return imageRefs[card];
    }

    public int getIndex(int card) {
        return indexes[card];
    }

    public void setEnd(int end, int card) {
        ends[card] = end;
    }

    public void setLabel(String label, int card) {
        if (label != null) {
            label = label.trim();
        }
        if (label == null || label.length() == 0) {
            label = null;
        }
        labels[card] = label;
    }

    public void setLevel(int level, int card) {
        levels[card] = level;
    }

    public void setDelay(double delay, int card) {
        delays[card] = delay;
    }

    public void setFlipped(boolean flipped, int card) {
        this.flipped[card] = flipped;
    }

    public void setDescription(String description) {
        if (description != null) {
            description = description.replace("|", "\n").replace("\u000b", "\n");
        }
        if (description == null || description.length() == 0) {
            description = null;
        }
        this.description = description;
    }

    public void setNotes(String notes) {
        if (notes != null) {
            notes = notes.replace("|", "\n").replace("\u000b", "\n");
        }
        if (notes == null || notes.length() == 0) {
            notes = null;
        }
        this.notes = notes;
    }

    public void setVisible(boolean visible, int card) {
        this.visible[card] = visible;
    }

    public void setEnabled(boolean enabled, int card) {
        this.enabled[card] = enabled;
    }
}
