/*
 * One FAQ entry's question and answer text; as a plain class, its equality is by reference.
 */
package nz.prilavia.police.android.nzpolice.ui.more.faq

class FAQItem(val question: String, val answer: String)
