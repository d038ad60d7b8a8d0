package ru.noties.jlatexmath.android;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}
        public static int jlmv_alignHorizontal = 0x7f0300ab;
        public static int jlmv_alignVertical = 0x7f0300ac;
        public static int jlmv_background = 0x7f0300ad;
        public static int jlmv_latex = 0x7f0300ae;
        public static int jlmv_textColor = 0x7f0300af;
        public static int jlmv_textSize = 0x7f0300b0;
    }

    public static final class id {
        private id() {}
        public static int center = 0x7f08004b;
        public static int end = 0x7f080060;
        public static int start = 0x7f0800b1;
    }

    public static final class styleable {
        private styleable() {}
        public static int[] JLatexMathView = {
                0x7f0300ab, 0x7f0300ac, 0x7f0300ad, 0x7f0300ae, 0x7f0300af, 0x7f0300b0
        };
        public static int JLatexMathView_jlmv_alignHorizontal = 0;
        public static int JLatexMathView_jlmv_alignVertical = 1;
        public static int JLatexMathView_jlmv_background = 2;
        public static int JLatexMathView_jlmv_latex = 3;
        public static int JLatexMathView_jlmv_textColor = 4;
        public static int JLatexMathView_jlmv_textSize = 5;
    }
}
