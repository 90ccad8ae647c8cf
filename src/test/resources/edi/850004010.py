from bots.botsconfig import *
from records004010 import recorddefs

structure = [
{ID:'ST',MIN:1,MAX:1,LEVEL:[
    {ID:'BEG',MIN:1,MAX:1},
    {ID:'PO1',MIN:1,MAX:100000,LEVEL:[
        {ID:'PID',MIN:0,MAX:1000},
        ]},
    {ID:'CTT',MIN:0,MAX:1},
    {ID:'SE',MIN:1,MAX:1},
    ]}
]
