/*
 * Maps the correction JSON through nested types: Sentence holds the words and the translation, and
 * each Word's Correction holds a Range into the message text.
 */
package com.dordavia.sling.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The correction of a learner's message, parsed from chat_conversation.updateActionString:
 * {sentence:{words:[{correction:{correct:{startIndex,endIndex}}}], translation:[...]}}.
 */
public class Conversation {

    private Sentence sentence;

    public Sentence getSentence() {
        return sentence;
    }

    public static class Sentence {
        private ArrayList<Word> words;
        /**
         * Translation items stay untyped as Object.
         */
        private List<Object> translation;

        public ArrayList<Word> getWords() {
            return words;
        }

        public List<Object> getTranslation() {
            return translation;
        }
    }

    public static class Word {
        private Correction correction;

        public Correction getCorrection() {
            return correction;
        }

        public static class Correction {
            private Range correct;

            public Range getCorrect() {
                return correct;
            }
        }
    }

    /** A span of the message text; endIndex is exclusive. */
    public static class Range {
        private int startIndex;
        private int endIndex;

        public int getStartIndex() {
            return startIndex;
        }

        public int getEndIndex() {
            return endIndex;
        }
    }
}
