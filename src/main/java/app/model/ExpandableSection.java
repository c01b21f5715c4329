/*
 * A text section with an expanded flag that starts false. SectionItem is an inner, non-static
 * class, so creating one needs an ExpandableSection instance.
 */
package app.model;

import java.util.List;

public class ExpandableSection {
    public String title;
    public String subtitle;
    public String body;
    public String footer;
    public boolean expanded = false;
    public List<SectionItem> sections;

    public class SectionItem {
        public String heading;
        public String content;
    }
}
