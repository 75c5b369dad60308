/*
 * Lists the lifecycle states of a task, from PENDING to DONE.
 */
package com.mivorio.dev265723.app277530;

enum TaskState {
	PENDING,
	RUNNING,
	CANCELLED,
	ERROR,
	DONE;	
}
