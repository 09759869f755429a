/*
 * Carries the opening message as a LiveChatConversation, with the sender, payment flag, source,
 * tutor age choices, topic and lesson id.
 */
package com.dordavia.sling.model;

import com.dordavia.sling.model.livechat.LiveChatConversation;

import java.util.ArrayList;

/**
 * Body of the create-live-chat request (9187).
 */
public class NewLiveChatRequest {

    private String fromUser;
    private LiveChatConversation message;
    private boolean isPaid;
    private String source;
    private ArrayList<String> tutorAges;
    private String topic;
    private String lessonId;

    /**
     * Arguments map one to one onto the fields in declared order; the tutorAges list reference is
     * kept as passed.
     */
    public NewLiveChatRequest(String fromUser, LiveChatConversation message, boolean isPaid, String source,
                              ArrayList<String> tutorAges, String topic, String lessonId) {
        this.fromUser = fromUser;
        this.message = message;
        this.isPaid = isPaid;
        this.source = source;
        this.tutorAges = tutorAges;
        this.topic = topic;
        this.lessonId = lessonId;
    }
}
