// Stand-in for the swipe-back library's edge choice (com.hannesdorfmann:swipeback is not served).
package com.hannesdorfmann.swipeback;

public enum Position {
    LEFT
}
