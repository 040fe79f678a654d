/*
 * Holds seven mutable Boolean flags, three named for photos and four for process stages, and adds
 * no logic of its own.
 */
package kr.melbevik.tatpsupervisor.model

data class SendStatus(
    var photo_heat: Boolean,
    var photo_testing: Boolean,
    var photo_report: Boolean,
    var process_supervisor_enter: Boolean,
    var process_student_enter: Boolean,
    var process_testing: Boolean,
    var process_ending: Boolean
)
