/*
 * Events that move the pull-to-refresh state machine between three states.
 */
package wtf.s1.ui.nsptr

enum class Event { Pull, ReleaseToRefreshing, ReleaseToIdle, RefreshComplete }

enum class PtrState { Idle, Dragging, Refreshing }
