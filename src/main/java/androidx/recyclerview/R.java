package androidx.recyclerview;

/**
 * 资源ID类
 */
public final class R {
    private R() {}

    /**
     * RecyclerView相关属性
     */
    public static final class styleable {
        private styleable() {}
        
        // 数组类型的样式，多个属性
        public static int[] RecyclerView = {
                0x010100c4, 0x010100eb, 0x010100f1, 0x7f010001,
                0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005,
                0x7f010012, 0x7f010016, 0x7f010018, 0x7f010019
        };
        
        // android基础属性
        public static int RecyclerView_android_orientation = 0;
        public static int RecyclerView_android_clipToPadding = 1;
        public static int RecyclerView_android_descendantFocusability = 2;
        
        // 自定义属性
        public static int RecyclerView_fastScrollEnabled = 3;
        public static int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static int RecyclerView_layoutManager = 8;
        public static int RecyclerView_spanCount = 10;
        public static int RecyclerView_reverseLayout = 9;
        public static int RecyclerView_stackFromEnd = 11;
    }

    /**
     * RecyclerView相关属性
     */
    public static final class attr {
        private attr() {}
        public static int fastScrollEnabled = 0x7f010001;
        public static int fastScrollHorizontalThumbDrawable = 0x7f010002;
        public static int fastScrollHorizontalTrackDrawable = 0x7f010003;
        public static int fastScrollVerticalThumbDrawable = 0x7f010004;
        public static int fastScrollVerticalTrackDrawable = 0x7f010005;
        public static int layoutManager = 0x7f010012;
        public static int reverseLayout = 0x7f010016;
        public static int stackFromEnd = 0x7f010019;
        public static int spanCount = 0x7f010018;
        public static int recyclerViewStyle = 0x7f010015;
    }

    /**
     * RecyclerView相关维度
     */
    public static final class dimen {
        private dimen() {}
        public static int fastscroll_default_thickness = 0x7f030009;
        public static int fastscroll_margin = 0x7f03000a;
        public static int fastscroll_minimum_range = 0x7f03000b;
        public static int item_touch_helper_max_drag_scroll_per_frame = 0x7f03000c;
        public static int item_touch_helper_swipe_escape_max_velocity = 0x7f03000d;
        public static int item_touch_helper_swipe_escape_velocity = 0x7f03000e;
    }

    /**
     * RecyclerView相关ID
     */
    public static final class id {
        private id() {}
        public static int item_touch_helper_previous_elevation = 0x7f050037;
    }
}
