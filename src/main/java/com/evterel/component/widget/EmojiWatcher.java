/*
 * After each change, rebuilds the text without the code points isEmoji flags and, if any were
 * dropped, replaces the whole Editable with the result and puts the cursor back, capped at the new
 * length. The editing flag marks that replacement, because replacing the text triggers this
 * watcher again, and the early return stops the nested call.
 */
package com.evterel.component.widget;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Removes emoji and other pictographs from an EditText as they are typed.
 */
public class EmojiWatcher implements TextWatcher {

    private final EditText editText;
    private boolean editing;

    public EmojiWatcher(EditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (editing) {
            return;
        }
        String text = s.toString();
        StringBuilder clean = new StringBuilder(text.length());
        int i = 0;
        // Walks by code point rather than by char, so a surrogate pair such as an emoji above
        // U+FFFF is tested and dropped as one unit.
        while (i < text.length()) {
            int codePoint = text.codePointAt(i);
            if (!isEmoji(codePoint)) {
                clean.appendCodePoint(codePoint);
            }
            i += Character.charCount(codePoint);
        }
        // Equal lengths mean nothing was removed, so the text is left untouched and no further
        // change is fired.
        if (clean.length() != text.length()) {
            editing = true;
            // The cursor keeps its old offset capped by the shorter text; e.g. ten chars with the
            // cursor at 10 and two removed puts it at 8.
            int selection = Math.min(editText.getSelectionEnd(), clean.length());
            s.replace(0, s.length(), clean);
            editText.setSelection(Math.max(0, Math.min(selection, s.length())));
            editing = false;
        }
    }

    private static boolean isEmoji(int codePoint) {
        return codePoint > 0xFFFF                                     // supplementary planes (most emoji)
                || (codePoint >= 0x2600 && codePoint <= 0x27BF)       // misc symbols, dingbats
                || (codePoint >= 0x2B00 && codePoint <= 0x2BFF)       // arrows, stars
                || (codePoint >= 0x2300 && codePoint <= 0x23FF)       // technical (watch, hourglass)
                || (codePoint >= 0xFE00 && codePoint <= 0xFE0F)       // variation selectors
                || codePoint == 0x200D                                // zero width joiner
                || codePoint == 0x20E3;                               // keycap
    }
}
