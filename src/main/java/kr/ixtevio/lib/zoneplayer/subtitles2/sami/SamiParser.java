/*
 * Turns a SAMI stream into a SamiObject in steps whose order matters: the whole stream is read
 * into one string, SYNC tags before the body end are matched in turn and each becomes a cue, and
 * only after SamiObject has sorted the cues are their end times set.
 */
package kr.ixtevio.lib.zoneplayer.subtitles2.sami;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.ixtevio.lib.zoneplayer.subtitles2.base.BaseSubtitlesCue;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.SubtitlesLine;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.SubtitlesParsingException;
import kr.ixtevio.lib.zoneplayer.subtitles2.util.SubtitleTimeCode;

/**
 * Reads a SAMI file the way SmiTrack does: each &lt;SYNC Start=ms&gt; starts a cue whose text is
 * what follows it with the &lt;P&gt; tags taken out, one line per text line, up to the next SYNC
 * or &lt;/BODY&gt;. A cue ends where the next one starts, the last one never; "&amp;nbsp;" cues
 * are kept, as they blank the view.
 */
public class SamiParser {
    private static final Pattern SYNC = Pattern.compile("<SYNC\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 takes the value with or without quotes and stops at a quote, a space or '>'. For
     * example, Start="1500" gives 1500. The value may be empty, and the digit check below rejects
     * that.
     */
    private static final Pattern START = Pattern.compile("\\bSTART\\s*=\\s*[\"']?([^\"'\\s>]*)", Pattern.CASE_INSENSITIVE);
    private static final Pattern P_TAG = Pattern.compile("</?P\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern BODY_END = Pattern.compile("</BODY>", Pattern.CASE_INSENSITIVE);

    private final String charset;

    public SamiParser(String charset) {
        this.charset = charset;
    }

    public SamiObject parse(InputStream is) throws IOException, SubtitlesParsingException {
        StringBuilder sb = new StringBuilder();
        // The charset is passed to InputStreamReader as a name, so an unknown name throws
        // UnsupportedEncodingException, which is an IOException.
        BufferedReader br = new BufferedReader(new InputStreamReader(is, charset));
        try {
            String line;
            // readLine drops "\r\n" or "\n", and each line is rejoined with '\n', so the later
            // split deals with a single separator.
            while ((line = br.readLine()) != null)
                sb.append(line).append('\n');
        } finally {
            br.close();
        }

        String text = sb.toString();
        Matcher bodyEnd = BODY_END.matcher(text);
        // Without </BODY>, SYNC tags are searched for up to the end of the text.
        int end = bodyEnd.find() ? bodyEnd.start() : text.length();

        List<SamiCue> cues = new ArrayList<>();
        Matcher sync = SYNC.matcher(text);
        // The region keeps text after </BODY> out of every cue and out of the SYNC search.
        sync.region(0, end);
        boolean found = sync.find();
        while (found) {
            Matcher start = START.matcher(sync.group());
            // A SYNC with no Start, or a value that is not all digits such as Start=-5 or
            // Start=1.5, fails the whole parse instead of skipping that cue.
            if (!start.find() || !start.group(1).matches("\\d+"))
                throw new SubtitlesParsingException("bad SYNC: " + sync.group());
            SamiCue cue = new SamiCue(new SubtitleTimeCode(Long.parseLong(start.group(1))));

            int textStart = sync.end();
            // Finding the next SYNC here also marks where this cue's text stops, and the loop
            // continues while one is found.
            found = sync.find();
            // Only P tags are removed; other markup such as <br> or <font> stays in the lines.
            String body = P_TAG.matcher(text.substring(textStart, found ? sync.start() : end)).replaceAll("");
            for (String bodyLine : body.split("\n")) {
                // Blank lines are dropped, so a cue whose text is blank has no lines at all.
                if (!bodyLine.trim().isEmpty())
                    cue.addLine(new SubtitlesLine(bodyLine.trim()));
            }
            cues.add(cue);
        }
        // A stream with no SYNC before the body end is rejected.
        if (cues.isEmpty())
            throw new SubtitlesParsingException("no SYNC");

        SamiObject object = new SamiObject(cues);
        // End times come from the sorted list, not from file order. For example, starts 0, 2000
        // and 1000 in the file are sorted to 0, 1000 and 2000, which get ends 1000, 2000 and
        // Long.MAX_VALUE.
        List<? extends BaseSubtitlesCue> sorted = object.getCues();
        for (int i = 0; i < sorted.size(); i++) {
            sorted.get(i).setEndTime(i + 1 < sorted.size() ? sorted.get(i + 1).getStartTime() : new SubtitleTimeCode(Long.MAX_VALUE));
        }
        return object;
    }
}
