[playlist]
NumberOfEntries=2
File1=http://localhost:8000/live/one
Title1=Channel One
File2=http://localhost:8000/live/two
Title2=Channel Two
Version=2
