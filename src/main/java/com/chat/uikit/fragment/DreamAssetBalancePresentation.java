/*
 * Turns two plain balance strings into visible text plus one screen-reader sentence, putting a
 * dash placeholder wherever a value is missing so that what is shown and what is spoken always
 * agree.
 */
package com.chat.uikit.fragment;

/**
 * 智网余额展示文本，保持余额文本与读屏语义绑定。
 */
final class DreamAssetBalancePresentation {

    final String crystalText;
    final String emberText;
    final String accessibilityText;

    private DreamAssetBalancePresentation(String crystalText,
                                          String emberText,
                                          String accessibilityText) {
        this.crystalText = crystalText;
        this.emberText = emberText;
        this.accessibilityText = accessibilityText;
    }

    /**
     * 后端快照缺失时既不显示伪 0，也不给读屏“零余额”这种错误语义。
     */
    static DreamAssetBalancePresentation from(String crystalPlain,
                                              String emberPlain) {
        // A value counts as known only if it is non-null and not blank after trimming, so " "
        // shows "--" and is read as unavailable, while "0" is shown and read as 0.
        boolean crystalKnown = crystalPlain != null && !crystalPlain.trim().isEmpty();
        boolean emberKnown = emberPlain != null && !emberPlain.trim().isEmpty();
        String crystal = crystalKnown ? crystalPlain : "--";
        String ember = emberKnown ? emberPlain : "--";
        String crystalAccessible = crystalKnown ? "金豆 " + crystalPlain : "金豆暂不可用";
        String emberAccessible = emberKnown ? "火种 " + emberPlain : "火种暂不可用";
        return new DreamAssetBalancePresentation(crystal, ember,
                "智网资产：" + crystalAccessible + "，" + emberAccessible);
    }
}
