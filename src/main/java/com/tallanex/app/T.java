/*
 * Holds the app's active language, English or Bangla, and turns English UI text into Bangla by
 * exact lookup in a fixed table. init picks the language once, from a saved preference or, on
 * first run, from the phone's locale. set changes the language and saves it under the same "lang"
 * key. Both write one static field that r and isBangla read on every call, so text fetched before
 * a switch keeps its old language. The table is filled once by the static initializer when the
 * class loads.
 */
package com.tallanex.app;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Bangla / English switcher.
 *
 * The app is written in English. When the language is Bangla, text passed
 * through {@link #r(String)} is looked up in the Bangla table.
 */
final class T {

    static final String EN = "en";
    /**
     * Doubles as the ISO 639 code that Locale.getLanguage returns for Bangla, which is why init
     * can compare the two directly.
     */
    static final String BN = "bn";

    /**
     * Starts as English, so r returns text unchanged if it is called before init.
     */
    private static String lang = EN;
    /**
     * This field must stay above the static block. Static initializers run in text order, so
     * moving it below would make add hit a null map while the class loads. Keys are exact English
     * strings, including their leading spaces and punctuation.
     */
    private static final Map<String, String> BANGLA = new HashMap<>();

    /**
     * All members are static, so the class is never instantiated.
     */
    private T() {}

    static void init(Context context) {
        // Uses the same "lang" key that set writes; null means no language was ever chosen.
        String saved = Prefs.of(context).getString("lang", null);
        if (saved != null) {
            // The saved value is used as is. Any code other than BN acts as English for r, because
            // isBangla compares only against BN.
            lang = saved;
        } else {
            // First run: follow the phone's language.
            lang = Locale.getDefault().getLanguage().equals(BN) ? BN : EN;
        }
    }

    /**
     * The code is not checked. For example, set(ctx, "fr") saves "fr", and from then on r returns
     * English text, including after the next init.
     */
    static void set(Context context, String code) {
        lang = code;
        Prefs.of(context).edit().putString("lang", code).apply();
    }

    static String lang() {
        // Returns the raw stored code, which can be something other than EN or BN if such a value
        // was saved.
        return lang;
    }

    static boolean isBangla() {
        return BN.equals(lang);
    }

    /**
     * Translate English text to the active language.
     * For English, or text not in the table, this returns the input unchanged.
     */
    static String r(String source) {
        // In English mode the map is skipped entirely.
        if (!isBangla()) {
            return source;
        }
        // Only whole strings match, and the match is case- and space-sensitive: r("Back") gives
        // Bangla, but r("back") and r("Back ") return their input. Fragments such as " days left ·
        // " have their own keys, so a caller can translate the pieces around a number separately.
        // A null source comes back as null, because HashMap allows a lookup with a null key.
        String whole = BANGLA.get(source);
        return whole != null ? whole : source;
    }

    /**
     * Arguments are read alternately as key and value. With an odd count the last key is dropped:
     * for 5 arguments the loop stores pairs 0–1 and 2–3 and then stops, since 5 + 1 < 5 is false.
     * A key added again later overwrites the earlier value.
     */
    private static void add(String... pairs) {
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            BANGLA.put(pairs[i], pairs[i + 1]);
        }
    }

    static {
    // Shared
    add("Back", "ফিরে যান", "Try again", "আবার চেষ্টা করুন",
        "Password", "পাসওয়ার্ড", "Log in", "লগইন",
        "Account", "অ্যাকাউন্ট", "Servers", "সার্ভার",
        "Plans", "প্ল্যান", "Your name", "আপনার নাম",
        "Mobile number or email", "মোবাইল নম্বর বা ইমেইল",
        "Free trial", "ফ্রি ট্রায়াল", "No plan", "কোনো প্ল্যান নেই",
        "Check back soon.", "একটু পরে আবার দেখুন।",
        "Cancel", "বাতিল", "Rejected", "বাতিল",
        "VPN connection", "VPN সংযোগ",
        "Can't reach this server. Try another one.",
            "সার্ভারের সাথে সংযোগ হচ্ছে না। অন্য সার্ভার চেষ্টা করুন।",
        "Couldn't start the VPN.", "VPN চালু করা যায়নি।",
        "VPN is on", "VPN চালু আছে", "Disconnect", "বন্ধ করুন",
        "Panel address is missing.", "প্যানেলের ঠিকানা দেওয়া হয়নি।",
        "Something went wrong.", "সমস্যা হয়েছে।",
        "Can't reach the server. Check your internet connection.",
            "সার্ভারে পৌঁছানো যাচ্ছে না। ইন্টারনেট সংযোগ দেখুন।",
        "The server sent an unexpected reply.",
            "সার্ভার থেকে সঠিক উত্তর আসেনি।");

    // Login
    add("Private, unblocked internet",
            "ব্লক ছাড়া, নিরাপদ ইন্টারনেট",
        "Sign up", "নতুন অ্যাকাউন্ট",
        "Panel address (https://...)", "প্যানেলের ঠিকানা (https://...)",
        "Use at least 6 characters.", "কমপক্ষে ৬ অক্ষরের পাসওয়ার্ড দিন।",
        "Create account", "অ্যাকাউন্ট খুলুন",
        "Panel address must start with https://",
            "প্যানেলের ঠিকানা https:// দিয়ে শুরু হতে হবে।",
        "Enter your mobile or email and password.",
            "নম্বর/ইমেইল ও পাসওয়ার্ড দিন।",
        "Device limit reached",
            "ডিভাইসের সীমা পূর্ণ",
        " Log out your oldest device and use this phone instead?",
            " সবচেয়ে পুরোনো ডিভাইসটি লগআউট করে এই ফোনে লগইন করবেন?",
        "Yes, log in", "হ্যাঁ, লগইন করুন");

    // Main screen
    add("Tap to change server", "সার্ভার বদলাতে চাপুন",
        "Plan expired", "মেয়াদ শেষ হয়েছে",
        "Data used up", "ডেটা শেষ হয়েছে",
        "Buy a plan to use the VPN", "প্ল্যান কিনলে VPN চালু হবে",
        "Unlimited", "আনলিমিটেড",
        "Protected", "সুরক্ষিত", "You're connected", "আপনি সংযুক্ত",
        "Connecting", "সংযোগ হচ্ছে", "One moment", "একটু অপেক্ষা করুন",
        "Not protected", "সুরক্ষিত নয়", "Tap to connect", "চালু করতে চাপুন",
        "Your connection isn't encrypted",
            "আপনার ইন্টারনেট এখন এনক্রিপ্টেড নয়",
        "Allow the VPN permission to connect.",
            "VPN চালাতে অনুমতি দিতে হবে।",
        "No servers are online right now. Try again soon.",
            "এখন কোনো সার্ভার চালু নেই। একটু পরে চেষ্টা করুন।",
        "Server details are invalid.", "সার্ভারের তথ্য সঠিক নয়।",
        "Choose a server", "সার্ভার বেছে নিন",
        "Update available", "নতুন আপডেট এসেছে",
        "Update the app to keep using it.",
            "অ্যাপ চালিয়ে যেতে আপডেট করতে হবে।",
        "Download the new version?", "নতুন ভার্সন ডাউনলোড করবেন?",
        "Update", "আপডেট করুন",
        " day left · ", " দিন বাকি · ",
        " days left · ", " দিন বাকি · ",
        "Virtual IP: ", "ভার্চুয়াল IP: ",
        "Your IP: ", "আপনার IP: ",
        " · not hidden", " · লুকানো নেই",
        "Check IP details", "IP-র বিস্তারিত দেখুন",
        "Unlock Pro", "Pro আনলক করুন",
        "More data and more devices", "বেশি ডেটা, বেশি ডিভাইস",
        "Free plan", "ফ্রি প্ল্যান",
        "Today's free data is used up", "আজকের ফ্রি ডেটা শেষ হয়েছে",
        "Resets every day", "প্রতিদিন নতুন করে পাবেন",
        " today", " আজ");
    // Adds the server-picker strings. Each add call writes into the same map, so splitting the
    // table across calls changes nothing except the order of any overwrites.
    add("A server near you is usually fastest.",
            "আপনার কাছের সার্ভারে গতি সাধারণত বেশি পাবেন।",
        "No servers right now", "এখন কোনো সার্ভার নেই",
        "Online", "অনলাইন", "Offline", "এখন অফলাইনে",
        "This server is offline right now.", "এই সার্ভারটি এখন অফলাইনে।");

    // Plans
    add("My orders", "আমার অর্ডার", "No plans right now", "এখন কোনো প্ল্যান নেই",
        "Best value", "সবচেয়ে সাশ্রয়ী",
        "৳%.1f / day", "৳%.1f / দিন",
        "Choose plan", "এই প্ল্যান নিন",
        "No payment method is available. Contact support.",
            "এখন কোনো পেমেন্ট মাধ্যম চালু নেই। সাপোর্টে যোগাযোগ করুন।",
        "Send ", "", " to this number", " পাঠান এই নম্বরে", "Copy number", "নম্বর কপি করুন",
        "Number copied", "নম্বর কপি হয়েছে",
        "Number you sent from", "যে নম্বর থেকে পাঠিয়েছেন",
        "Transaction ID (TrxID)", "ট্রানজেকশন আইডি (TrxID)",
        "Submit", "জমা দিন", " plan", " কিনুন",
        "Enter the number and transaction ID.",
            "নম্বর ও ট্রানজেকশন আইডি দিন।",
        "Order sent. Your plan starts once payment is verified.",
            "অর্ডার জমা হয়েছে। যাচাই হলে প্ল্যান চালু হবে।");
    // The call above maps "Send " to an empty string, because Bangla puts the verb after the
    // amount: joining r("Send ") + amount + r(" to this number") gives the amount followed by "
    // পাঠান এই নম্বরে". Its "৳%.1f / day" entry keeps the %.1f specifier, so the translated text
    // still works as a String.format pattern. Here " day" and " days" both map to " দিন", since no
    // separate plural is used. " device" maps to "টি ডিভাইস" with no leading space, so a count
    // placed before it joins directly, as in "3টি ডিভাইস".
    add("Approved", "অনুমোদিত", "Under review", "যাচাই চলছে",
        " day", " দিন", " days", " দিন",
        " GB data", " GB ডেটা", "Unlimited data", "আনলিমিটেড ডেটা",
        " device", "টি ডিভাইস", " devices", "টি ডিভাইস",
        "Free", "ফ্রি", "Current plan", "বর্তমান প্ল্যান",
        " MB a day", " MB প্রতিদিন",
        "All servers", "সব সার্ভার",
        "1 device", "১টি ডিভাইস");

    // Devices
    add("My devices", "আমার ডিভাইস", "Settings", "সেটিংস",
        "Change password", "পাসওয়ার্ড বদলান",
        "Support", "সাপোর্ট", "Log out", "লগআউট",
        "Log out?", "লগআউট করবেন?",
        "The VPN turns off on this phone.",
            "লগআউট করলে এই ফোনে VPN বন্ধ হয়ে যাবে।",
        "Version ", "ভার্সন ",
        "Support: ", "সাপোর্ট: ",
        " (copied)", " (কপি হয়েছে)",
        "This phone", "এই ফোন",
        "Last used: ", "শেষ ব্যবহার: ",
        "Remove", "সরান",
        "Remove device?", "ডিভাইস সরাবেন?",
        " will be logged out and lose VPN access.",
            " লগআউট হয়ে যাবে, আর সেখানে VPN চলবে না।",
        "Current password", "বর্তমান পাসওয়ার্ড",
        "New password (6+ characters)", "নতুন পাসওয়ার্ড (৬+ অক্ষর)",
        "Change", "বদলান",
        "Password changed. Your other devices were logged out.",
            "পাসওয়ার্ড বদলেছে। অন্য ডিভাইসগুলো লগআউট হয়েছে।",
        "Language", "ভাষা");

    // Home extras
    add("Notices", "নোটিশ",
        "Your Pro plan ends soon", "আপনার Pro প্ল্যান শীঘ্রই শেষ হবে",
        "Your data is almost used up", "আপনার ডেটা প্রায় শেষ",
        "Renew to keep your VPN running.",
            "VPN চালু রাখতে রিনিউ করুন।",
        "Split tunneling", "স্প্লিট টানেলিং",
        "Apps you turn off here skip the VPN. Useful for banking apps.",
            "এখানে বন্ধ করা অ্যাপগুলো VPN ছাড়া চলবে। ব্যাংকিং অ্যাপের জন্য কাজে লাগে।",
        "Auto", "অটো",
        "Auto (best server)", "অটো (সেরা সার্ভার)",
        "Picks the fastest server each time you connect.",
            "প্রতিবার সংযোগের সময় সবচেয়ে দ্রুত সার্ভার বেছে নেবে।",
        "Forgot password?", "পাসওয়ার্ড ভুলে গেছেন?",
        "Reset password", "পাসওয়ার্ড রিসেট",
        "Send code", "কোড পাঠান",
        "We sent a code if this account exists. It works for 10 minutes.",
            "এই অ্যাকাউন্ট থাকলে একটি কোড পাঠানো হয়েছে। ১০ মিনিট কাজ করবে।",
        "Code", "কোড",
        "Password changed. Log in with the new one.",
            "পাসওয়ার্ড বদলেছে। নতুনটি দিয়ে লগইন করুন।",
        "Invite code (optional)", "ইনভাইট কোড (ঐচ্ছিক)",
        "Coupon code", "কুপন কোড", "Apply", "প্রয়োগ",
        "Pay with bKash", "bKash দিয়ে পেমেন্ট",
        "or pay manually", "অথবা হাতে পেমেন্ট করুন",
        "Invite friends", "বন্ধুদের আমন্ত্রণ",
        "Your code: ", "আপনার কোড: ",
        " free days when a friend buys Pro",
            " দিন ফ্রি পাবেন, যখন বন্ধু Pro কিনবে",
        "Share", "শেয়ার করুন",
        "Kill switch", "কিল সুইচ",
        "Turn on Always-on VPN and Block connections without VPN for this app. Then nothing leaves your phone unprotected, except traffic to your local network. Apps you excluded from the VPN may lose internet.",
            "এই অ্যাপের জন্য Always-on VPN ও Block connections without VPN চালু করুন। তখন লোকাল নেটওয়ার্ক ছাড়া সুরক্ষা ছাড়া কোনো ডেটা ফোন থেকে বের হবে না। VPN থেকে বাদ দেওয়া অ্যাপের ইন্টারনেট বন্ধ হতে পারে।",
        "Open settings", "সেটিংস খুলুন",
        "WhatsApp support", "WhatsApp সাপোর্ট",
        "Live chat", "লাইভ চ্যাট");
    // Adds the final entries for reconnect status, links that no app can open, and the warning
    // about replacing or extending a plan. Like the other entries, they apply only to exact
    // matches passed to r.
    add("Reconnecting", "আবার সংযোগ হচ্ছে",
        "VPN turned off", "VPN বন্ধ হয়েছে",
        "No app can open this link.", "এই লিংক খোলার মতো কোনো অ্যাপ নেই।",
        "Update the app first.", "আগে অ্যাপ আপডেট করুন।",
        "Buying a different plan replaces the days you have left. The same plan adds to them.",
            "অন্য প্ল্যান কিনলে বাকি দিনগুলো থাকবে না। একই প্ল্যান কিনলে দিন যোগ হবে।");
    }
}
