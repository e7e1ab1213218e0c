/*
 * Produces a human-readable device name from the platform Build fields. A fixed account string
 * short-circuits to a constant name. Otherwise the lowercased model, product and device strings
 * are searched, in table order, for any code fragment in a lookup table. When no fragment matches,
 * the manufacturer is normalized to a canonical brand spelling and joined with the raw model.
 */
package com.example.ellaria

import android.os.Build
import java.util.Locale

object DeviceUtils {
    /**
     * Keys are lowercase fragments matched by substring, not exact codes, so a key also matches
     * longer codes that contain it, including any suffix. mapOf keeps insertion order, which the
     * lookup loop relies on, and several keys may share one name. A key with uppercase letters
     * would never match, since all inputs are lowercased.
     */
    private val MODEL_MAP = mapOf(
        // --- Samsung Flagships ---
        "sm-s948" to "Samsung Galaxy S26 Ultra",
        "sm-s938" to "Samsung Galaxy S25 Ultra", "sm-s936" to "Samsung Galaxy S25+", "sm-s931" to "Samsung Galaxy S25",
        "sm-s928" to "Samsung Galaxy S24 Ultra", "sm-s926" to "Samsung Galaxy S24+", "sm-s921" to "Samsung Galaxy S24",
        "sm-s918" to "Samsung Galaxy S23 Ultra", "sm-s916" to "Samsung Galaxy S23+", "sm-s911" to "Samsung Galaxy S23",
        "sm-s908" to "Samsung Galaxy S22 Ultra", "sm-s906" to "Samsung Galaxy S22+", "sm-s901" to "Samsung Galaxy S22",
        "sm-g998" to "Samsung Galaxy S21 Ultra", "sm-g996" to "Samsung Galaxy S21+", "sm-g991" to "Samsung Galaxy S21",
        "sm-g988" to "Samsung Galaxy S20 Ultra", "sm-g986" to "Samsung Galaxy S20+", "sm-g981" to "Samsung Galaxy S20",
        "sm-n960" to "Samsung Galaxy Note 9",

        // --- Samsung A-Series ---
        "sm-a576" to "Samsung Galaxy A57", "sm-a376" to "Samsung Galaxy A37", "sm-a566" to "Samsung Galaxy A56",
        "sm-a366" to "Samsung Galaxy A36", "sm-a556" to "Samsung Galaxy A55", "sm-a356" to "Samsung Galaxy A35",
        "sm-a546" to "Samsung Galaxy A54", "sm-a346" to "Samsung Galaxy A34", "sm-a166" to "Samsung Galaxy A16",
        "sm-a156" to "Samsung Galaxy A15", "sm-a146" to "Samsung Galaxy A14", "sm-a536" to "Samsung Galaxy A53",
        "sm-a525" to "Samsung Galaxy A52", "sm-a736" to "Samsung Galaxy A73", "sm-a336" to "Samsung Galaxy A33",
        "sm-a135" to "Samsung Galaxy A13", "sm-a515" to "Samsung Galaxy A51", "sm-a715" to "Samsung Galaxy A71",

        // --- Samsung Folds & Flips ---
        "sm-f956" to "Samsung Galaxy Z Fold 6", "sm-f946" to "Samsung Galaxy Z Fold 5", "sm-f741" to "Samsung Galaxy Z Flip 6",
        "sm-f731" to "Samsung Galaxy Z Flip 5", "sm-f936" to "Samsung Galaxy Z Fold 4", "sm-f721" to "Samsung Galaxy Z Flip 4",

        // --- Xiaomi / Redmi / POCO ---
        "2406apnfag" to "Xiaomi 14T",
        "23117ra68g" to "Xiaomi Redmi Note 13 Pro",
        "mitv-mftro" to "Xiaomi Mi TV",
        "2312fpca6g" to "POCO M6 Pro", "23124rn85g" to "POCO M6 Pro", "23049pcd8g" to "POCO F5",
        "23028pca0g" to "POCO F5 Pro", "23122pcd1g" to "POCO X6 Pro", "2311drk48c" to "POCO X6 Pro",
        "22127rk46g" to "POCO X5 Pro", "22071212ag" to "POCO C40",
        "22101316g" to "Xiaomi 13", "22101316uc" to "Xiaomi 13 Pro", "22111317g" to "Xiaomi 13 Lite",
        "2306epn60g" to "Xiaomi 13T", "23127pn0cg" to "Xiaomi 14", "23117pn0dc" to "Xiaomi 14 Pro",
        "m2101k6g" to "Xiaomi Mi 11 Lite", "2109119dg" to "Xiaomi 11T", "2201116tg" to "Xiaomi 12T",
        "22031216g" to "Redmi Note 11", "2312dra50g" to "Redmi Note 13", "23090ra98g" to "Redmi Note 13 Pro",

        // --- Honor ---
        "gfy-lx1" to "Honor X5b", "gfy-lx2" to "Honor X5b", "gfy-lx3" to "Honor X5b",
        "hny-lx1" to "Honor 90", "clk-nx1" to "Honor 90 Lite", "any-nx1" to "Honor Magic 5 Lite",
        "pgt-n19" to "Honor Magic 5 Pro",

        // --- Huawei ---
        "nam-lx9" to "Huawei Nova 9", "any-lx2" to "Huawei Nova 10", "rya-lx9" to "Huawei Nova 11",
        "rny-lx1" to "Huawei Nova 11i", "jlh-nx9" to "Huawei P50 Pro", "alt-l29" to "Huawei P30 Pro",

        // --- Realme ---
        "rmx3771" to "Realme 11 Pro+", "rmx3741" to "Realme 11 Pro", "rmx3630" to "Realme 10",
        "rmx3521" to "Realme 9 Pro+", "rmx3363" to "Realme GT Master Edition", "rmx3560" to "Realme GT Neo 3",

        // --- OnePlus ---
        "cph2581" to "OnePlus 12", "cph2451" to "OnePlus 11", "cph2415" to "OnePlus 10 Pro",
        "cph2399" to "OnePlus 10T", "cph2487" to "OnePlus Nord 3",

        // --- Infinix & Tecno ---
        // "x6716" must come before "x671", which it contains
        "x6716" to "Infinix Note 30", "x671" to "Infinix Zero 30", "x6833b" to "Infinix Hot 30",
        "li7" to "Tecno Camon 20 Pro", "ck7n" to "Tecno Spark 10 Pro", "ch7n" to "Tecno Pova 5"
    )

    /**
     * The email parameter is compared case-insensitively to one literal. Null, empty or any other
     * value goes on to the Build lookup.
     */
    fun getReadableDeviceModel(email: String? = null): String {
        // Fixed model name for the "Android-studio" account
        if (!email.isNullOrEmpty() && email.equals("Android-studio", ignoreCase = true)) {
            return "Samsung S26 Ultra"
        }

        val rawModel = Build.MODEL.trim()
        val rawProduct = Build.PRODUCT.trim()
        val rawDevice = Build.DEVICE.trim()

        // The first map key contained in model, product or device wins
        val modelLower = rawModel.lowercase(Locale.ROOT)
        val productLower = rawProduct.lowercase(Locale.ROOT)
        val deviceLower = rawDevice.lowercase(Locale.ROOT)

        // Returns on the first hit, so a short key listed earlier can shadow a longer one listed
        // later. For example, Build.MODEL 'SM-S928B' lowercases to 'sm-s928b', which contains
        // 'sm-s928' and returns that entry's name.
        for ((codeName, marketName) in MODEL_MAP) {
            if (modelLower.contains(codeName) || productLower.contains(codeName) || deviceLower.contains(codeName)) {
                return marketName
            }
        }

        // Nothing matched: build a name from brand and model ("Xiaomi" + "M6 Pro", "Samsung" + "GT-S")
        var manu = Build.MANUFACTURER.trim()
        // Branches are tried top to bottom, so a manufacturer string containing two listed
        // fragments gets the name of the earlier one. Matching ignores case and any surrounding
        // text.
        manu = when {
            manu.contains("samsung", true) -> "Samsung"
            manu.contains("xiaomi", true) -> "Xiaomi"
            manu.contains("redmi", true) -> "Redmi"
            manu.contains("poco", true) -> "POCO"
            manu.contains("huawei", true) -> "Huawei"
            manu.contains("honor", true) -> "Honor"
            manu.contains("realme", true) -> "Realme"
            manu.contains("oppo", true) -> "Oppo"
            manu.contains("vivo", true) -> "Vivo"
            manu.contains("oneplus", true) -> "OnePlus"
            manu.contains("tecno", true) -> "Tecno"
            manu.contains("infinix", true) -> "Infinix"
            // Unlisted makers keep their text with only the first character title-cased, so 'foo
            // corp' becomes 'Foo corp'. An empty manufacturer stays empty.
            manu.isNotEmpty() -> manu.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
            else -> manu
        }

        // The brand is prepended only when the model does not already start with it, ignoring
        // case. So maker 'Foo' with model 'foo 3' gives 'foo 3', while model 'X3' gives 'Foo X3'.
        // An empty maker matches every model, so the raw model is returned alone.
        return if (rawModel.startsWith(manu, true)) {
            rawModel
        } else {
            "$manu $rawModel"
        }
    }
}
