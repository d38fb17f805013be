/*
 * Turns an IPA transcription into an array of raw audio resource ids, one per recognized sound,
 * using the table filled in the static block. The input is stripped of delimiters and marks and
 * its variant symbols are folded, then the longest known symbol of up to three characters is
 * matched first. An unknown symbol, input longer than 24 characters, an empty result or more than
 * four sounds all return the shared empty array, so callers get either every sound or none.
 */
package app.playback;

import com.evvizo.receiver.tv.R;

import java.util.Arrays;
import java.util.HashMap;

public abstract class PhonemeLookup {
    /**
     * Keys are single symbols, digraphs such as "tʃ" and clusters such as "st" or "ʃən", filled
     * once when the class initializes.
     */
    public static final HashMap<String, Integer> phonemeIds = new HashMap<>();
    public static final int[] emptyIds = {};

    public static int[] toPhonemeIds(String ipa) {
        // Length is checked before trimming, so surrounding spaces count toward the 24.
        if (ipa.length() > 24) return emptyIds;
        // Strip delimiters, stress and length marks, tie bars, then normalize variant symbols
        String value = ipa.trim().replaceAll("^[/\\[]|[/\\]]$", "").replaceAll("[\\s.ˈˌːˑ\\u0361\\u035C]", "").replace('ɹ', 'r').replace('\u0261', 'g').replace('ɒ', 'ɑ').replace('ɐ', 'ʌ');
        if (value.isEmpty()) return emptyIds;
        int[] output = new int[4];
        int count = 0;
        for (int index = 0; index < value.length(); ) {
            // A fifth sound fails the whole lookup instead of being cut off.
            if (count == output.length) return emptyIds;
            // Greedy match of the longest known symbol, up to three characters
            int end = Math.min(value.length(), index + 3);
            Integer id = null;
            for (; end > index; end--) {
                String symbol = value.substring(index, end);
                // "e" is folded only when it stands alone, so "eɪ" is tried and matched first.
                if ("e".equals(symbol)) symbol = "ɛ";
                if ("ɝ".equals(symbol) || "ər".equals(symbol)) symbol = "ɚ";
                id = phonemeIds.get(symbol);
                if (id != null) break;
            }
            if (id == null) return emptyIds;
            output[count++] = id;
            index = end;
        }
        // Shrinks the four-slot buffer to the number of sounds found.
        return Arrays.copyOf(output, count);
    }

    static {
        // The multi-character keys registered below let the greedy match take a whole cluster or
        // diphthong before its single letters.
        PhonemeMapHelper.putPhonemePair(R.raw.phonics_p, phonemeIds, "p", R.raw.phonics_b, "b");
        PhonemeMapHelper.putPhonemePair(R.raw.phonics_t, phonemeIds, "t", R.raw.phonics_d, "d");
        PhonemeMapHelper.putPhonemePair(R.raw.phonics_k, phonemeIds, "k", R.raw.phonics_g, "g");
        PhonemeMapHelper.putPhonemePair(R.raw.phonics_m, phonemeIds, "m", R.raw.phonics_n, "n");
        PhonemeMapHelper.putPhonemePair(R.raw.phonics_ng, phonemeIds, "ŋ", R.raw.phonics_f, "f");
        PhonemeMapHelper.putPhonemePair(R.raw.phonics_v, phonemeIds, "v", R.raw.phonics_th, "θ");
        PhonemeMapHelper.putPhonemePair(R.raw.phonics_dh, phonemeIds, "ð", R.raw.phonics_s, "s");
        PhonemeMapHelper.putPhonemePair(R.raw.phonics_z, phonemeIds, "z", R.raw.phonics_sh, "ʃ");
        PhonemeMapHelper.putPhonemePair(R.raw.phonics_zh, phonemeIds, "ʒ", R.raw.phonics_h, "h");
        PhonemeMapHelper.putPhonemePair(R.raw.phonics_ch, phonemeIds, "tʃ", R.raw.phonics_j, "dʒ");
        PhonemeMapHelper.putPhonemePair(R.raw.phonics_l, phonemeIds, "l", R.raw.phonics_r, "r");
        PhonemeMapHelper.putPhonemePair(R.raw.phonics_w, phonemeIds, "w", R.raw.phonics_y, "j");
        PhonemeMapHelper.putPhonemePair(R.raw.phonics_ee, phonemeIds, "i", R.raw.phonics_ih, "ɪ");
        PhonemeMapHelper.putPhonemePair(R.raw.phonics_eh, phonemeIds, "ɛ", R.raw.phonics_ae, "æ");
        PhonemeMapHelper.putPhonemePair(R.raw.phonics_ah, phonemeIds, "ɑ", R.raw.phonics_aw, "ɔ");
        PhonemeMapHelper.putPhonemePair(R.raw.phonics_uh, phonemeIds, "ʊ", R.raw.phonics_oo, "u");
        PhonemeMapHelper.putPhonemePair(R.raw.phonics_strut, phonemeIds, "ʌ", R.raw.phonics_schwa, "ə");
        PhonemeMapHelper.putPhonemePair(R.raw.phonics_schwar, phonemeIds, "ɚ", R.raw.phonics_nurse, "ɜ");
        PhonemeMapHelper.putPhonemePair(R.raw.phonics_ay, phonemeIds, "eɪ", R.raw.phonics_eye, "aɪ");
        PhonemeMapHelper.putPhonemePair(R.raw.phonics_oy, phonemeIds, "ɔɪ", R.raw.phonics_ou, "aʊ");
        PhonemeMapHelper.putPhonemePair(R.raw.phonics_oh, phonemeIds, "oʊ", R.raw.phonics_ar, "ɑr");
        PhonemeMapHelper.putPhonemePair(R.raw.phonics_or, phonemeIds, "ɔr", R.raw.phonics_air, "ɛr");
        PhonemeMapHelper.putPhonemePair(R.raw.phonics_ear, phonemeIds, "ɪr", R.raw.phonics_ure, "ʊr");
        PhonemeMapHelper.putPhonemePair(R.raw.phonics_er, phonemeIds, "ɜr", R.raw.phonics_ks, "ks");
        PhonemeMapHelper.putPhonemePair(R.raw.phonics_gz, phonemeIds, "gz", R.raw.phonics_el, "əl");
        PhonemeMapHelper.putPhonemePair(R.raw.phonics_en, phonemeIds, "ən", R.raw.phonics_tion, "ʃən");
        PhonemeMapHelper.putPhonemePair(R.raw.phonics_sion, phonemeIds, "ʒən", R.raw.phonics_id, "ɪd");
        PhonemeMapHelper.putPhonemePair(R.raw.phonics_iz, phonemeIds, "ɪz", R.raw.phonics_st, "st");
        PhonemeMapHelper.putPhonemePair(R.raw.phonics_sp, phonemeIds, "sp", R.raw.phonics_sk, "sk");
        PhonemeMapHelper.putPhonemePair(R.raw.phonics_tr, phonemeIds, "tr", R.raw.phonics_dr, "dr");
        PhonemeMapHelper.putPhonemePair(R.raw.phonics_ts, phonemeIds, "ts", R.raw.phonics_dz, "dz");
        // Added separately because it has no partner for a paired call.
        phonemeIds.put("ju", R.raw.phonics_yu);
    }
}
