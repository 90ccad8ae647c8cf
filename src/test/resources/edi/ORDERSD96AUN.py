from bots.botsconfig import *
from recordsD96AUN import recorddefs

structure = [
{ID:'UNH',MIN:1,MAX:1,LEVEL:[
    {ID:'BGM',MIN:1,MAX:1},
    {ID:'DTM',MIN:1,MAX:35},
    {ID:'LIN',MIN:0,MAX:200000,LEVEL:[
        {ID:'QTY',MIN:0,MAX:99},
        ]},
    {ID:'UNT',MIN:1,MAX:1},
    ]},
]
