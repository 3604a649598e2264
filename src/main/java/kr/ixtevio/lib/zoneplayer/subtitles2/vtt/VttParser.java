/*
 * Reads a stream line by line into VttCue objects. The first line must be the WEBVTT signature,
 * and lines up to the first blank line are dropped as header. Each later run of non-blank lines is
 * collected as a block, and addCue turns it into a cue when a blank line or the end of the stream
 * closes it. Time text goes through parseTime, and VttObject sorts the result.
 */
package kr.ixtevio.lib.zoneplayer.subtitles2.vtt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.ixtevio.lib.zoneplayer.subtitles2.model.SubtitlesLine;
import kr.ixtevio.lib.zoneplayer.subtitles2.model.SubtitlesParsingException;
import kr.ixtevio.lib.zoneplayer.subtitles2.util.SubtitleTimeCode;

/**
 * Reads a WebVTT file: the WEBVTT line and its header, then blocks split by blank lines. A block
 * whose first or second line holds "-->" is a cue ([id], timing line, text lines); other blocks
 * (NOTE, STYLE, REGION) are skipped.
 */
public class VttParser {
    private static final String ARROW = "-->";
    /**
     * Hours are optional and may have any number of digits; minutes and seconds take two digits
     * and milliseconds three. Both 01:02:03.004 and 02:03.004 match.
     */
    private static final Pattern TIME = Pattern.compile("(?:(\\d+):)?(\\d{2}):(\\d{2})\\.(\\d{3})");

    private final String charset;

    public VttParser(String charset) {
        this.charset = charset;
    }

    public VttObject parse(InputStream is) throws IOException, SubtitlesParsingException {
        BufferedReader br = new BufferedReader(new InputStreamReader(is, charset));
        List<VttCue> cues = new ArrayList<>();
        try {
            String line = br.readLine();
            // A leading byte order mark decodes to U+FEFF and would otherwise make the signature
            // check fail.
            if (line != null && line.startsWith("\uFEFF"))
                line = line.substring(1);
            // Accepts WEBVTT alone or followed by a space or tab and any text; "WEBVTTX" or an
            // empty stream fails.
            if (line == null || !line.matches("WEBVTT([ \t].*)?"))
                throw new SubtitlesParsingException("no WEBVTT header");

            // The header runs to the first blank line.
            boolean header = true;
            List<String> block = new ArrayList<>();
            do {
                line = br.readLine();
                // A null line means the end of the stream, so it also closes the last block. A
                // line of only spaces counts as blank.
                if (line == null || line.trim().isEmpty()) {
                    if (!header && !block.isEmpty())
                        addCue(block, cues);
                    // The first blank line ends the header; if the stream has none, no cues are
                    // read.
                    header = false;
                    block.clear();
                } else if (!header) {
                    block.add(line);
                }
            } while (line != null);
        } finally {
            br.close();
        }
        return new VttObject(cues);
    }

    private void addCue(List<String> block, List<VttCue> cues) throws SubtitlesParsingException {
        // The arrow is looked for in the first line, else in the second, which makes the first
        // line the id. For example, the block "1", "00:01.000 --> 00:02.000", "Hi" gets id "1" and
        // one text line.
        int i = block.get(0).contains(ARROW) ? 0 : 1;
        // A one-line block without an arrow, or a block whose second line also lacks one, such as
        // a NOTE, is skipped.
        if (i >= block.size() || !block.get(i).contains(ARROW))
            return;

        // Limit 2 keeps any later arrow inside the second part.
        String[] times = block.get(i).split(ARROW, 2);
        // Cue settings such as "align:start" may follow the end time, so only its first token is
        // parsed. A bad time throws and fails the whole parse.
        VttCue cue = new VttCue(parseTime(times[0].trim()), parseTime(times[1].trim().split("\\s+")[0]));
        if (i == 1)
            cue.setId(block.get(0));
        // Text lines are kept as read, without trimming.
        for (int j = i + 1; j < block.size(); j++)
            cue.addLine(new SubtitlesLine(block.get(j)));
        cues.add(cue);
    }

    /**
     * [hh:]mm:ss.mmm to ms.
     */
    private SubtitleTimeCode parseTime(String text) throws SubtitlesParsingException {
        Matcher m = TIME.matcher(text);
        if (!m.matches())
            throw new SubtitlesParsingException("bad time code: " + text);
        long hours = m.group(1) == null ? 0 : Long.parseLong(m.group(1));
        // For example, 01:02:03.004 gives ((1*60+2)*60+3)*1000+4 = 3723004 ms.
        return new SubtitleTimeCode(((hours * 60 + Long.parseLong(m.group(2))) * 60 + Long.parseLong(m.group(3))) * 1000
                + Long.parseLong(m.group(4)));
    }
}
