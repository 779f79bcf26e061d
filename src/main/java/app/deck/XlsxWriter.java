package app.deck;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import app.model.DocumentInfo;
import app.model.FontStyle;
import app.model.ItemList2;
import app.model.NamedItem;
import app.settings.AppHelper;
import app.settings.AppSettings;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XlsxWriter {

    private static final AppHelper helper = AppHelper.getInstance();
    private static final AppSettings appPaths = AppSettings.getInstance();

    private boolean bold = false;
    private boolean underline = false;
    private boolean italic = false;
    private boolean superscript = false;
    private boolean subscript = false;
    private String color = null;

    private String tempDir = appPaths.getBasePath() + "Temp/Excel/";

    // ##################################################################################
    private void readFontProperty(XmlPullParser xpp) {

        if (xpp.getName().equals("b")) {
            this.bold = true;
        }
        else if (xpp.getName().equals("u")) {
            this.underline = true;
        }
        else if (xpp.getName().equals("i")) {
            this.italic = true;
        }
        else if (xpp.getName().equals("vertAlign")) {

            String val = xpp.getAttributeValue(null, "val");
            if (val != null && val.equals("superscript")) {
                this.superscript = true;
            }
            else if (val != null && val.equals("subscript")) {
                this.subscript = true;
            }
        }
        else if (xpp.getName().equals("color")) {

            String val = xpp.getAttributeValue(null, "rgb");

            // The rgb color can occasionally have alpha values.  These need to be
            // skipped.  The last 6 characters contain the color value in hex.
            if (val != null && val.length() == 8) {
                val = val.substring(2);
            }

            if (val != null && !val.equals("000000")) {
                this.color = val;
            }

            // If rgb value not found, see if an indexed value can be applied.
            if (val == null) {

                val = xpp.getAttributeValue(null, "indexed");

                if (val != null) {
                    val = indexedColorHex(helper.parseIntSafe(val));
                    if (val != null && !val.equals("000000")) {
                        this.color = val;
                    }
                }
            }
        }
    }

    // ##################################################################################
    private void addToZip(File path, String parentDir, ZipOutputStream out) throws IOException {

        String directoryName = "";

        if (path.isDirectory() == false || parentDir != null) {
            if (parentDir.equals("")) {
                directoryName = path.getName();
            } else {
                directoryName = parentDir + "/" + path.getName();
            }
        }

        if (path.isDirectory()) {
            for (File f : path.listFiles()) {
                addToZip(f, directoryName, out);
            }
        }
        else {

            FileInputStream fi = new FileInputStream(path);
            out.putNextEntry(new ZipEntry(directoryName));
            byte[] buffer = new byte[1024];
            int length = 0;

            while (true) {

                length = fi.read(buffer);

                if (length == -1) {
                    break;
                }

                out.write(buffer, 0, length);
            }

            out.closeEntry();
            fi.close();
        }
    }

    // ##################################################################################
    private String readSheetText(int sheet) {

        FileInputStream fis = null;

        XmlPullParserFactory factory = null;
        XmlPullParser xpp = null;

        StringBuilder xlsxSheetText = new StringBuilder();

        ArrayList<ItemList2> sharedStringList = new ArrayList<>();

        // Open the shared string table.
        try {

            String val = "";
            ItemList2 stringList = null;
            boolean index = false;
            boolean phonetic = false;
            boolean fontInfo = false;
            boolean singleSharedString = false;

            String path = tempDir + "xl/" + "sharedStrings.xml";

            // Create InputStream for XML parser
            fis = new FileInputStream(path);

            factory = XmlPullParserFactory.newInstance();
            xpp = factory.newPullParser();
            xpp.setInput(fis, "UTF-8");
            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {
                    case XmlPullParser.START_TAG:

                        if (xpp.getName().equals("si")) {

                            stringList = new ItemList2();
                            this.bold = false;
                            this.underline = false;
                            this.italic = false;
                            this.superscript = false;
                            this.subscript = false;
                            this.color = null;
                            index = false;
                        }
                        else if (xpp.getName().equals("r")) {

                            singleSharedString = true;
                            this.bold = false;
                            this.underline = false;
                            this.italic = false;
                            this.superscript = false;
                            this.subscript = false;
                            this.color = null;
                            index = false;
                            fontInfo = false;
                        }
                        else if (xpp.getName().equals("rPh")) {
                            index = false;
                            phonetic = true;
                        }
                        else if (xpp.getName().equals("rPr")) {
                            index = false;
                            fontInfo = true;
                        }
                        else if (xpp.getName().equals("t")) {
                            index = true;
                            val = "";
                        }
                        else {
                            if (singleSharedString) {
                                readFontProperty(xpp);
                            }
                            index = false;
                        }
                        break;

                    case XmlPullParser.TEXT:
                        if (index) {
                            val = xpp.getText();
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        if (xpp.getName().equals("t")) {

                            // Phonetic runs are not part of the displayed text.
                            if (!phonetic) {
                                NamedItem listItem = new NamedItem();
                                listItem.name = val;
                                listItem.name = listItem.name.replace("\n", "\u000B");
                                listItem.name = listItem.name.replace("\t", " ");

                                if (singleSharedString && fontInfo) {
                                    listItem.target = new FontStyle(bold, underline, italic, superscript, subscript, color);
                                }

                                stringList.items.add(listItem);
                            }

                            val = "";
                        }
                        else if (xpp.getName().equals("r")) {
                            singleSharedString = false;
                        }
                        else if (xpp.getName().equals("rPh")) {
                            phonetic = false;
                        }
                        else if (xpp.getName().equals("si")) {
                            sharedStringList.add(stringList);
                            stringList = null;
                        }
                        index = false;
                        break;
                }

                eventType = xpp.next();
            }

            fis.close();
        }
        catch (XmlPullParserException | IOException e) {
            // Continue without the shared string table.
        }
        finally {
            closeQuietly(fis);
        }

        // Process the style types.
        ArrayList<Integer> xfFonts = new ArrayList<>();
        ArrayList<FontStyle> fontStyles = new ArrayList<>();

        try {

            boolean dxfs = false;
            boolean fontInfo = false;

            String path = tempDir + "xl/" + "styles.xml";

            // Create InputStream for XML parser
            fis = new FileInputStream(path);

            factory = XmlPullParserFactory.newInstance();
            xpp = factory.newPullParser();
            xpp.setInput(fis, "UTF-8");
            int eventType = xpp.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (xpp.getName().equals("cellXfs")) {
                            dxfs = true;
                        }
                        else if (xpp.getName().equals("xf")) {

                            if (dxfs) {
                                xfFonts.add(helper.parseIntSafe(xpp.getAttributeValue(null, "fontId")));
                            }
                        }
                        else if (xpp.getName().equals("font")) {

                            this.bold = false;
                            this.underline = false;
                            this.italic = false;
                            this.superscript = false;
                            this.subscript = false;
                            this.color = null;
                            fontInfo = true;
                        }
                        else if (fontInfo) {
                            readFontProperty(xpp);
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (xpp.getName().equals("cellXfs")) {
                            dxfs = false;
                        }
                        else if (xpp.getName().equals("font")) {
                            fontStyles.add(new FontStyle(this.bold, this.underline, this.italic, this.superscript, this.subscript, this.color));
                            fontInfo = false;
                        }
                        break;
                }

                eventType = xpp.next();
            }

            fis.close();
        }
        catch (XmlPullParserException | IOException e) {
            // Continue without the cell styles.
        }
        finally {
            closeQuietly(fis);
        }

        try {

            // Open the worksheet
            String path = tempDir + "xl/worksheets/" + "sheet.xml";

            if (!helper.fileExists(path)) {
                path = tempDir + "xl/worksheets/" + "sheet1.xml";
            }

            // Create InputStream for XML parser
            fis = new FileInputStream(path);

            factory = XmlPullParserFactory.newInstance();
            xpp = factory.newPullParser();
            xpp.setInput(fis, "UTF-8");
            int eventType = xpp.getEventType();

            String val = "";
            boolean index = false;
            boolean data = false;
            StringBuilder line = new StringBuilder();
            int cellColumn = 0;
            int cellStyle = -1;
            int cellType = 0;

            while (eventType != XmlPullParser.END_DOCUMENT) {

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (xpp.getName().equals("row")) {
                            line.setLength(0);
                            data = false;
                            cellColumn = 0;
                            index = false;
                        }
                        else if (xpp.getName().equals("c")) {

                            String attrib =  xpp.getAttributeValue(null, "r");
                            int column = columnToIndex(attrib);

                            attrib =  xpp.getAttributeValue(null, "t");
                            String style  =  xpp.getAttributeValue(null, "s");

                            if (style == null) {
                                cellStyle = -1;
                            }
                            else {
                                cellStyle = helper.parseIntSafe(style);
                            }

                            if (attrib == null) {
                                cellType = 0;
                            }
                            else {

                                if (attrib.equals("s")) {
                                    cellType = 1;
                                } else if (attrib.equals("inlineStr")) {
                                    cellType = 2;
                                } else {
                                    cellType = 0;
                                }
                            }

                            // Add tabs to fill in empty cells.
                            for (; cellColumn < column; cellColumn++) {

                                if (cellColumn != 0) {
                                    line.append("\t");
                                }

                            }
                            index = false;
                        }
                        else if (xpp.getName().equals("v")) {
                            index = true;
                            val = "";
                        }
                        else if (xpp.getName().equals("t")) {
                            index = true;
                            val = "";
                        }
                        else {
                            index = false;
                        }
                        break;
                    case XmlPullParser.TEXT:
                        if (index) {
                            val = xpp.getText();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (xpp.getName().equals("row")) {

                            if (data) {

                                xlsxSheetText.append(line);
                                xlsxSheetText.append("\n");
                            }

                            line.setLength(0);
                            data = false;
                            cellColumn = 0;
                        }
                        else if (xpp.getName().equals("v") && cellType == 1) {

                            int stringIndex = helper.parseIntSafe(val);

                            // Check that the shared string exists.
                            if (stringIndex < sharedStringList.size()) {

                                FontStyle cellStringFont = null;

                                // Check if the shared string has font info.
                                if (cellStyle != -1 && cellStyle < xfFonts.size()) {

                                    int fontId = xfFonts.get(cellStyle);
                                    if (fontId < fontStyles.size()) {
                                        cellStringFont = fontStyles.get(fontId);
                                    }
                                }

                                for (NamedItem item : sharedStringList.get(stringIndex).items) {

                                    String name = item.name;
                                    FontStyle fontStyle = (item.target != null) ? item.target : cellStringFont;

                                    if (fontStyle != null) {

                                        if (fontStyle.color != null) {
                                            name = String.format(Locale.US, "<span style=\"color: #%s;\">%s</span>", fontStyle.color, name);
                                        }

                                        if (fontStyle.superscript) {
                                            name = String.format(Locale.US, "<sup>%s</sup>", name);
                                        }

                                        if (fontStyle.subscript) {
                                            name = String.format(Locale.US, "<sub>%s</sub>", name);
                                        }

                                        if (fontStyle.italic) {
                                            name = String.format(Locale.US, "<i>%s</i>", name);
                                        }

                                        if (fontStyle.underline) {
                                            name = String.format(Locale.US, "<u>%s</u>", name);
                                        }

                                        if (fontStyle.bold) {
                                            name = String.format(Locale.US, "<b>%s</b>", name);
                                        }
                                    }

                                    if (name.length() != 0) {
                                        line.append(name);
                                        data = true;
                                    }
                                }
                            }

                            val = "";
                        }
                        else if (xpp.getName().equals("v") || xpp.getName().equals("t")) {

                            // Line feed in a cell will show as [Char(10)] so replace all with the vertical tab [Chr(11)] character.
                            val = val.replace("\n", "\u000B");
                            val = val.replace("\t", " ");
                            if (val.length() != 0) {
                                line.append(val);
                                data = true;
                            }

                            val = "";
                        }
                        index = false;
                        break;
                }

                eventType = xpp.next();
            }

            // Close file handles.
            fis.close();
        }
        catch (XmlPullParserException | IOException e) {
            return null;
        }
        finally {
            closeQuietly(fis);
        }

        return xlsxSheetText.toString();
    }

    // ##################################################################################
    private void closeQuietly(InputStream stream) {

        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // Ignore close errors.
            }
        }
    }

    // ##################################################################################
    private int columnToIndex(String cName) {

        if (cName == null) {
            return 0;
        }

        int column = 0;

        for (int i = 0; i < cName.length(); i++) {

            int ch = cName.charAt(i);

            if (ch < 0x41 || ch > 0x5A) {
                break;
            }

            if (column != 0) {
                column *= 26;
            }

            column += (ch - 0x40);
        }

        return column;
    }

    // ##################################################################################
    private void extractZip(String zipFilePath) {

        String parentDirectory = null;
        InputStream inputStream = null;
        ZipFile zis = null;

        helper.deletePath(tempDir);
        helper.makeDirectories(tempDir);

        try {
            zis = new ZipFile(new File(zipFilePath));
        } catch (IOException e) {
            // Do nothing
        }

        if (zis != null) {

            ArrayList<String> parentDirs = new ArrayList<>();

            Enumeration entries = zis.entries();
            while(entries.hasMoreElements()) {

                ZipEntry zipEntry = (ZipEntry) entries.nextElement();
                if (zipEntry.isDirectory()) {
                    // Directories are created from the paths of the file entries.
                    continue;
                }

                String entryName = zipEntry.getName();

                if (!isInsideTempDir(tempDir + entryName)) {
                    continue;
                }

                if (entryName.indexOf("/") != -1) {

                    parentDirectory = helper.parentUrlPath(entryName);

                    if (!parentDirs.contains(parentDirectory)) {
                        parentDirs.add(parentDirectory);
                    }
                }
            }

            Collections.sort(parentDirs);

            for(String parent : parentDirs) {
                helper.makeDirectories(tempDir + parent);
            }

            // Extract the files.
            entries = zis.entries();
            while(entries.hasMoreElements()) {

                ZipEntry zipEntry = (ZipEntry) entries.nextElement();
                if (zipEntry.isDirectory() == false) {

                    String fileOutputStream = tempDir + zipEntry.getName();
                    inputStream = null;

                    if (!isInsideTempDir(fileOutputStream)) {
                        continue;
                    }

                    try {
                        inputStream = zis.getInputStream(zipEntry);
                    } catch (IOException e) {
                    }

                    if (inputStream != null) {
                        byte[] contents = helper.readStreamBytes(inputStream);
                        if (contents != null) helper.saveBytesToFile(contents, fileOutputStream);
                    }
                }
            }

            try {
                zis.close();
            } catch (IOException e) {
            }
        }
    }

    // ##################################################################################
    private boolean isInsideTempDir(String path) {

        try {
            String base = new File(tempDir).getCanonicalPath() + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    // ##################################################################################
    private ArrayList splitRows(String data) {

        // Escape xml characters.
        data = data.replace("&", "&amp;");
        data = data.replace("\"", "&quot;");
        data = data.replace("'", "&apos;");
        data = data.replace("<", "&lt;");
        data = data.replace(">", "&gt;");

        ArrayList<String[]> sheetData = new ArrayList<>();
        String[] contentRows = data.split("\r\n", -1);

        for(String row : contentRows) {
            sheetData.add(row.split("\t", -1));
        }

        return sheetData;
    }

    // ##################################################################################
    private boolean zipDirectory(String sourceDir, String zipOutPath) {

        try {
            ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipOutPath));
            addToZip(new File(sourceDir), null, out);
            out.flush();
            out.close();
        } catch (Exception ex) {
            return false;
        }

        return true;
    }

    // ##################################################################################
    String indexedColorHex(int colorIndex) {

        if (colorIndex < 0 || colorIndex > 63) {
            return null;
        }

        String hexValue = null;

        if (colorIndex == 0) {
            hexValue = "000000";
        }
        else if (colorIndex == 1) {
            hexValue = "FFFFFF";
        }
        else if (colorIndex == 2) {
            hexValue = "FF0000";
        }
        else if (colorIndex == 3) {
            hexValue = "00FF00";
        }
        else if (colorIndex == 4) {
            hexValue = "0000FF";
        }
        else if (colorIndex == 5) {
            hexValue = "FFFF00";
        }
        else if (colorIndex == 6) {
            hexValue = "FF00FF";
        }
        else if (colorIndex == 7) {
            hexValue = "00FFFF";
        }
        else if (colorIndex == 8) {
            hexValue = "000000";
        }
        else if (colorIndex == 9) {
            hexValue = "FFFFFF";
        }
        else if (colorIndex == 10) {
            hexValue = "FF0000";
        }
        else if (colorIndex == 11) {
            hexValue = "00FF00";
        }
        else if (colorIndex == 12) {
            hexValue = "0000FF";
        }
        else if (colorIndex == 13) {
            hexValue = "FFFF00";
        }
        else if (colorIndex == 14) {
            hexValue = "FF00FF";
        }
        else if (colorIndex == 15) {
            hexValue = "00FFFF";
        }
        else if (colorIndex == 16) {
            hexValue = "800000";
        }
        else if (colorIndex == 17) {
            hexValue = "008000";
        }
        else if (colorIndex == 18) {
            hexValue = "000080";
        }
        else if (colorIndex == 19) {
            hexValue = "808000";
        }
        else if (colorIndex == 20) {
            hexValue = "800080";
        }
        else if (colorIndex == 21) {
            hexValue = "008080";
        }
        else if (colorIndex == 22) {
            hexValue = "C0C0C0";
        }
        else if (colorIndex == 23) {
            hexValue = "808080";
        }
        else if (colorIndex == 24) {
            hexValue = "9999FF";
        }
        else if (colorIndex == 25) {
            hexValue = "993366";
        }
        else if (colorIndex == 26) {
            hexValue = "FFFFCC";
        }
        else if (colorIndex == 27) {
            hexValue = "CCFFFF";

        }
        else if (colorIndex == 28) {
            hexValue = "660066";
        }
        else if (colorIndex == 29) {
            hexValue = "FF8080";
        }
        else if (colorIndex == 30) {
            hexValue = "0066CC";
        }
        else if (colorIndex == 31) {
            hexValue = "CCCCFF";
        }

        else if (colorIndex == 32) {
            hexValue = "000080";
        }
        else if (colorIndex == 33) {
            hexValue = "FF00FF";
        }
        else if (colorIndex == 34) {
            hexValue = "FFFF00";
        }
        else if (colorIndex == 35) {
            hexValue = "00FFFF";
        }
        else if (colorIndex == 36) {
            hexValue = "800080";
        }
        else if (colorIndex == 37) {
            hexValue = "800000";
        }
        else if (colorIndex == 38) {
            hexValue = "008080";
        }
        else if (colorIndex == 39) {
            hexValue = "0000FF";
        }
        else if (colorIndex == 40) {
            hexValue = "00CCFF";
        }
        else if (colorIndex == 41) {
            hexValue = "CCFFFF";
        }
        else if (colorIndex == 42) {
            hexValue = "CCFFCC";
        }
        else if (colorIndex == 43) {
            hexValue = "FFFF99";
        }
        else if (colorIndex == 44) {
            hexValue = "99CCFF";
        }
        else if (colorIndex == 45) {
            hexValue = "FF99CC";
        }
        else if (colorIndex == 46) {
            hexValue = "CC99FF";
        }
        else if (colorIndex == 47) {
            hexValue = "FFCC99";
        }
        else if (colorIndex == 48) {
            hexValue = "3366FF";
        }
        else if (colorIndex == 49) {
            hexValue = "33CCCC";
        }
        else if (colorIndex == 50) {
            hexValue = "99CC00";
        }
        else if (colorIndex == 51) {
            hexValue = "FFCC00";
        }
        else if (colorIndex == 52) {
            hexValue = "FF9900";
        }
        else if (colorIndex == 53) {
            hexValue = "FF6600";
        }
        else if (colorIndex == 54) {
            hexValue = "666699";
        }
        else if (colorIndex == 55) {
            hexValue = "969696";
        }
        else if (colorIndex == 56) {
            hexValue = "003366";
        }
        else if (colorIndex == 57) {
            hexValue = "339966";
        }
        else if (colorIndex == 58) {
            hexValue = "003300";
        }
        else if (colorIndex == 59) {
            hexValue = "333300";
        }
        else if (colorIndex == 60) {
            hexValue = "993300";
        }
        else if (colorIndex == 61) {
            hexValue = "993366";
        }
        else if (colorIndex == 62) {
            hexValue = "333399";
        }
        else if (colorIndex == 63) {
            hexValue = "333333";
        }

        return hexValue;
    }

    // ##################################################################################
    public String createWorkbook(String sheetString, String filePath) {

        String logMessage = null;
        String templateFile = appPaths.getBasePath() + "Temp/EmptyBook.xlsx";
        helper.deleteFile(templateFile);
        helper.copyFileOrAsset("EmptyBook.xlsx", templateFile, true);

        extractZip(templateFile);

        String path = tempDir + "xl/worksheets/" + "sheet1.xml";
        String sheetXmlUtf8 = helper.readTextFile(path);

        if (sheetXmlUtf8 == null) {
            logMessage = "Unable to read template workbook";
        }
        else {

            ArrayList<String> cellRef = new ArrayList<>();
            ArrayList<String[]> sheetData = splitRows(sheetString);

            int rowCount = 1;
            cellRef.add("<sheetData>");

            for(String[] rowData : sheetData) {

                int colCount = 1;
                cellRef.add(String.format(Locale.US, "<row r=\"%d\">", rowCount));

                for (String sheetCell : rowData) {

                    String cellRefRow;

                    if (colCount > 26) {
                        cellRefRow = String.format(Locale.US, "%c%c", (char) ((colCount - 1) / 26 + 64), (char) ((colCount - 1) % 26 + 65));
                    } else {
                        cellRefRow = String.format(Locale.US, "%c", (char) (colCount - 1 + 65));
                    }

                    cellRef.add(String.format(Locale.US, "<c r=\"%s%d\" t=\"inlineStr\"><is><t>%s</t></is></c>", cellRefRow, rowCount, sheetCell));
                    colCount++;
                }

                cellRef.add("</row>");
                rowCount++;
            }

            cellRef.add("</sheetData>");
            sheetXmlUtf8 = sheetXmlUtf8.replace("<sheetData/>", helper.joinList(cellRef, ""));

            if (helper.saveBytesToFile(helper.toUtf8Bytes(sheetXmlUtf8), path) != null) {
                logMessage = "Error creating worksheet.";
            } else {

                // Create the xlsx file.
                if (!zipDirectory(tempDir, filePath)) {
                    logMessage = "Error creating xlsx file.";
                }
            }
        }

        return logMessage;
    }

    // ##################################################################################
    public DocumentInfo readWorkbook(String filePath) {

        DocumentInfo contentInfo = new DocumentInfo();

        extractZip(filePath);
        String sheetText = readSheetText(1);

        if (sheetText == null) {
            contentInfo.path = "Error reading worksheet.";
        }
        else if (sheetText.length() == 0) {
            contentInfo.path = "No data found on worksheet.";
        }
        else {
            contentInfo.title = sheetText;
        }

        return contentInfo;
    }
}
