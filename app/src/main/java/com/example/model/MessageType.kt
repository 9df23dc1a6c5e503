package com.example.model

enum class MessageType {
    TEXT,
    IMAGE,
    AUDIO
}
