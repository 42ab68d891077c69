/*
 * Pairs Arabic text for the section and group customization screen with English text and merges
 * the pairs into a caller's map, keyed by the Arabic string. It uses the same flat alternating
 * layout and pairwise loader as the installer strings.
 */
package com.personal.iptv;

import java.util.Map;

/** Arabic/English strings for the section and group customization screen. */
final class I18nTv {

    private I18nTv() {}

    /**
     * Entries alternate Arabic key then English value. The singular and plural item labels are
     * separate keys, and this table does not choose between them.
     */
    static final String[] KV = {
            "تخصيص الأقسام",                                          "Customize sections",
            "مجموعاتي",                                               "My groups",
            "التصنيفات",                                               "Categories",
            "اضغط OK على مقبض النقل، ثم ▲ ▼ للترتيب، وOK مرة أخرى للتثبيت",
            "Press OK on the move handle, then ▲ ▼ to reorder, and OK again to drop it",
            "نقل",                                                    "Move",
            "إظهار",                                                  "Show",
            "إخفاء",                                                  "Hide",
            "مجموعة جديدة",                                             "New group",
            "اكتب اسم المجموعة",                                         "Type a group name",
            "إضافة مجموعة",                                             "Add group",
            "إعادة تسمية",                                               "Rename",
            "إعادة تسمية المجموعة",                                       "Rename group",
            "حذف المجموعة؟",                                            "Delete this group?",
            "لا توجد مجموعات بعد",                                       "No groups yet",
            "عنصر", "item",
            "عناصر", "items",
            "حفظ", "Save",
    };

    /**
     * Puts each pair into map, overwriting any existing value for the same Arabic key, and skips
     * an unpaired trailing element.
     */
    public static void into(Map<String, String> map) {
        for (int i = 0; i + 1 < KV.length; i += 2) map.put(KV[i], KV[i + 1]);
    }
}
