/*
 * Maps a SelectableSection to its sectionName as a plain function object, for callers that take a
 * (SelectableSection) -> CharSequence.
 */
package com.tallevel.noticiasplay.fragments

import com.tallevel.noticiasplay.section_selector.domain.SelectableSection

/**
 * Field selector: extracts the section name.
 */
internal object SectionNameSelector : (SelectableSection) -> CharSequence {
    override operator fun invoke(section: SelectableSection): CharSequence = section.sectionName
}
