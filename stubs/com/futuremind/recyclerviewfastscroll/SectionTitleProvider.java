// Stand-in for com.futuremind.recyclerviewfastscroll's SectionTitleProvider (a small replacement
// written for this project, not the library's code): the adapter names the section of a row.
package com.futuremind.recyclerviewfastscroll;

public interface SectionTitleProvider {
    String getSectionTitle(int position);
}
