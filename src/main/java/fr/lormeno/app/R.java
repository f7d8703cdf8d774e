package fr.lormeno.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher = 0x7f040015;
        public static int ic_notif = 0x7f040016;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_bleu = 0x7f080000;
        public static int ic_rose = 0x7f080001;
    }
}
