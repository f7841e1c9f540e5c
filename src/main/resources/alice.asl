// Tells bob hello; bob may not be there yet, so a failed send is tried again.
!greet.

+!greet <- .send(bob, tell, hello); .my_name(Me); .kill_agent(Me).
-!greet <- !greet.
