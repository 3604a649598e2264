package kr.ixtevio.lib.zoneplayer.interfaces;

/**
 * Hears the subtitle language tapped in a SubtitlesLangAdapter: its position and its title.
 */
public interface SubtitlesLangSelectListener {
    void onSelectSubtitlesLang(int position, String lang);
}
