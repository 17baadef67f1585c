package androidx.coordinatorlayout;

public final class R {

    private R() {
    }

    public static final class attr {
        public static int keylines = 0x7f03009e;
        public static int statusBarBackground = 0x7f0300ec;
        public static int layout_anchor = 0x7f0300a2;
        public static int layout_anchorGravity = 0x7f0300a3;
        public static int layout_behavior = 0x7f0300a4;
        public static int layout_dodgeInsetEdges = 0x7f0300a5;
        public static int layout_insetEdge = 0x7f0300a6;
        public static int layout_keyline = 0x7f0300a7;
        public static int coordinatorLayoutStyle = 0x7f030064;

        private attr() {
        }
    }

    public static final class id {
        public static int top = 0x7f0800e5;
        public static int bottom = 0x7f080041;
        public static int left = 0x7f080097;
        public static int right = 0x7f0800ac;
        public static int start = 0x7f0800c9;
        public static int end = 0x7f08005b;
        public static int none = 0x7f0800a0;

        private id() {
        }
    }

    public static final class style {
        public static int Widget_Support_CoordinatorLayout = 0x7f0e016b;

        private style() {
        }
    }

    public static final class styleable {
        public static int[] CoordinatorLayout;
        public static int[] CoordinatorLayout_Layout;

        public static int CoordinatorLayout_keylines = 0;
        public static int CoordinatorLayout_statusBarBackground = 1;
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;

        static {
            CoordinatorLayout = new int[] {
                attr.keylines, attr.statusBarBackground
            };
            CoordinatorLayout_Layout = new int[] {
                android.R.attr.layout_gravity,
                attr.layout_anchor,
                attr.layout_anchorGravity,
                attr.layout_behavior,
                attr.layout_dodgeInsetEdges,
                attr.layout_insetEdge,
                attr.layout_keyline
            };
        }

        private styleable() {
        }
    }
}
